package httpresponse;

@M1.e(c = "io.ktor.client.statement.HttpStatement", f = "HttpStatement.kt", l = 108, m = "executeUnsafe")
public final class l_2 extends M1.c_2 {
    public Object a;
    public int c;
    public final m_2 b;

    @Override
    public final Object invokeSuspend(Object result) {
        a = result;
        // The high bit of c flags the resumption; b.c is then re-entered with only this
        // continuation.
        c |= 0x80000000;
        return b.c(this);
    }

    public l_2(m_2 statement, M1.c_2 continuation) {
        super(continuation);
        b = statement;
    }
}
