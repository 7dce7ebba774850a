package httpresponse;

import java.nio.charset.CharsetDecoder;

// continuation of the suspend call g.b; the high bit of c marks a resumed call
@M1.e(c = "io.ktor.client.statement.HttpResponseKt", f = "HttpResponse.kt", l = 97, m = "bodyAsText")
public final class f extends M1.c_2 {
    public CharsetDecoder a;
    public Object b;
    public int c;

    @Override
    public final Object invokeSuspend(Object result) {
        // The resumed value goes into b before g.b is re-entered with this object; both of the
        // other arguments are null.
        b = result;
        c |= 0x80000000;
        return g.b(null, null, this);
    }

    public f(K1.e continuation) {
        super(continuation);
    }
}
