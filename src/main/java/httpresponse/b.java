package httpresponse;

import F1.A_2;

public final class b extends o1.d<c_2, A_2> {
    public static final a0.e f = new a0.e("Before", 1);
    public static final a0.e g = new a0.e("State", 1);
    public static final a0.e h = new a0.e("After", 1);
    public final boolean e;

    public b(boolean developmentMode) {
        // The phase objects are static, so every instance shares the same Before, State and After
        // phases.
        super(f, g, h);
        e = developmentMode;
    }

    @Override
    public final boolean d() {
        return e;
    }
}
