package httpresponse;

import g1.t_2;
import g1.x_2;
import g1.y;

import io.ktor.utils.io.E_2;

import kotlinx.coroutines.CoroutineScope;

public abstract class c_2 implements t_2, CoroutineScope {
    @Override
    public final String toString() {
        // c().d().e() and i() are evaluated on every call, so toString must not run before those
        // accessors can answer.
        return "HttpResponse[" + c().d().e() + ", " + i() + "]";
    }

    public abstract T0.c_2 c();

    public abstract E_2 d();

    public abstract n1.b g();

    public abstract n1.b h();

    public abstract y i();

    public abstract x_2 j();
}
