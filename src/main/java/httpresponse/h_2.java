package httpresponse;

public final class h_2 extends o1.d<d, T0.c_2> {
    public static final a0.e f = new a0.e("Receive", 1);
    public static final a0.e g = new a0.e("Parse", 1);
    public static final a0.e h = new a0.e("Transform", 1);
    public static final a0.e i = new a0.e("State", 1);
    public static final a0.e j = new a0.e("After", 1);
    public final boolean e;

    public h_2(boolean developmentMode) {
        // Five shared static phases are passed in the order Receive, Parse, Transform, State,
        // After.
        super(f, g, h, i, j);
        e = developmentMode;
    }

    @Override
    public final boolean d() {
        return e;
    }
}
