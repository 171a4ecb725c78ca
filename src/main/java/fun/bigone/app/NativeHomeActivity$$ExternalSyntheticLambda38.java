package fun.bigone.app;

import android.widget.EditText;

import org.json.JSONObject;

public final /* synthetic */ class NativeHomeActivity$$ExternalSyntheticLambda38 implements NativeHomeActivity.MessageBody {
    public final /* synthetic */ NativeHomeActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ NativeHomeActivity$$ExternalSyntheticLambda38(NativeHomeActivity nativeHomeActivity, EditText editText, int i, int i2, String str, EditText editText2) {
        this.f$0 = nativeHomeActivity;
        this.f$1 = editText;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = str;
        this.f$5 = editText2;
    }

    @Override
    public final JSONObject encode(String str) {
        return NativeHomeActivity.$r8$lambda$TI_tEt_J3a84WzJC6sqlMnUXcfM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, str);
    }
}
