package httpresponse;

// continuation of the suspend call g.a; the high bit of b marks a resumed call
@M1.e(c = "io.ktor.client.statement.HttpResponseKt", f = "HttpResponse.kt", l = 97, m = "bodyAsChannel")
public final class e extends M1.c_2 {
    public Object a;
    public int b;

    @Override
    public final Object invokeSuspend(Object result) {
        // The resumed value is stored in a before g.a is re-entered with this object as its
        // continuation.
        a = result;
        b |= 0x80000000;
        return g.a(null, this);
    }

    public e(K1.e continuation) {
        super(continuation);
    }
}
