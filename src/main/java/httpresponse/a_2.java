package httpresponse;

import g1.x_2;
import g1.y;

import io.ktor.utils.io.E_2;

public final class a_2 extends c_2 {
    public final T0.c_2 a;
    public final K1.h_2 b;
    public final y c;
    public final x_2 d;
    public final n1.b e;
    public final n1.b f;
    public final E_2 g;
    public final W0.k_2 h;

    /**
     * Every field is copied from data at construction, so later reassignment of data's fields is
     * not seen here.
     */
    public a_2(T0.c_2 call, c1.g data) {
        a = call;
        b = data.f;
        c = data.a;
        d = data.d;
        e = data.b;
        f = data.g;
        Object body = data.e;
        // A body of any other type, null included, is replaced by the shared value from E_2.a_2.b
        // instead of being kept.
        E_2 content = body instanceof E_2 ? (E_2) body : null;
        if (content == null) {
            // getClass here only fails fast if E_2.a_5 is null.
            E_2.a_5.getClass();
            content = (E_2) E_2.a_2.b.getValue();
        }
        g = content;
        h = data.c;
    }

    @Override
    public final g1.l_2 b() {
        return h;
    }

    @Override
    public final T0.c_2 c() {
        return a;
    }

    @Override
    public final E_2 d() {
        return g;
    }

    @Override
    public final n1.b g() {
        return e;
    }

    @Override
    public final K1.h_2 getCoroutineContext() {
        return b;
    }

    @Override
    public final n1.b h() {
        return f;
    }

    @Override
    public final y i() {
        return c;
    }

    @Override
    public final x_2 j() {
        return d;
    }
}
