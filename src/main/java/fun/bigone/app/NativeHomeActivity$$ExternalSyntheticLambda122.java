package fun.bigone.app;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

public final /* synthetic */ class NativeHomeActivity$$ExternalSyntheticLambda122 implements NativeHomeActivity.MessageBody {
    public final /* synthetic */ NativeHomeActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ double f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ double f$3;
    public final /* synthetic */ double f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ double f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ int[] f$8;
    public final /* synthetic */ Spinner f$9;

    public /* synthetic */ NativeHomeActivity$$ExternalSyntheticLambda122(NativeHomeActivity nativeHomeActivity, EditText editText, Spinner spinner, double d, double d2, Spinner spinner2, double d3, EditText editText2, int[] iArr, Spinner spinner3, Spinner spinner4, double d4, String str) {
        this.f$0 = nativeHomeActivity;
        this.f$1 = editText;
        this.f$2 = spinner;
        this.f$3 = d;
        this.f$4 = d2;
        this.f$5 = spinner2;
        this.f$6 = d3;
        this.f$7 = editText2;
        this.f$8 = iArr;
        this.f$9 = spinner3;
        this.f$10 = spinner4;
        this.f$11 = d4;
        this.f$12 = str;
    }

    @Override
    public final JSONObject encode(String str) {
        return NativeHomeActivity.$r8$lambda$aCRC6_mCzkhtB1ZDZWABZk0tfC0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, str);
    }
}
