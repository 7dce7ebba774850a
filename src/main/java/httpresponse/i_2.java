package httpresponse;

import kotlinx.coroutines.CompletableJob;

@M1.e(c = "io.ktor.client.statement.HttpStatement", f = "HttpStatement.kt", l = 126, m = "cleanup")
public final class i_2 extends M1.c_2 {
    public CompletableJob a;
    public Object b;
    public int d;
    public final m_2 c;

    @Override
    public final Object invokeSuspend(Object result) {
        b = result;
        // The high bit of d marks a resumed call; the result is already in b when c.a is
        // re-entered.
        d |= 0x80000000;
        return c.a(null, this);
    }

    public i_2(m_2 statement, M1.c_2 continuation) {
        super(continuation);
        c = statement;
    }
}
