package fun.bigone.app;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final /* synthetic */ class NativeHomeActivity$$ExternalSyntheticLambda63 implements Runnable {
    public final /* synthetic */ NativeHomeActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ boolean f$10;
    public final /* synthetic */ boolean f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ boolean f$13;
    public final /* synthetic */ boolean f$14;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ JSONObject f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ boolean f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ boolean f$9;

    public /* synthetic */ NativeHomeActivity$$ExternalSyntheticLambda63(NativeHomeActivity nativeHomeActivity, int i, boolean z, JSONObject jSONObject, TextView textView, LinearLayout linearLayout, boolean z2, boolean z3, String str, boolean z4, boolean z5, boolean z6, String str2, boolean z7, boolean z8) {
        this.f$0 = nativeHomeActivity;
        this.f$1 = i;
        this.f$2 = z;
        this.f$3 = jSONObject;
        this.f$4 = textView;
        this.f$5 = linearLayout;
        this.f$6 = z2;
        this.f$7 = z3;
        this.f$8 = str;
        this.f$9 = z4;
        this.f$10 = z5;
        this.f$11 = z6;
        this.f$12 = str2;
        this.f$13 = z7;
        this.f$14 = z8;
    }

    @Override
    public final void run() {
        NativeHomeActivity.$r8$lambda$F0bckR4opI9RTkeFPxAKDijF_Rc(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
