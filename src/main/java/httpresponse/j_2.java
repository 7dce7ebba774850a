package httpresponse;

@M1.e(c = "io.ktor.client.statement.HttpStatement", f = "HttpStatement.kt", l = {47, 50, 52, 52}, m = "execute")
public final class j_2<T> extends M1.c_2 {
    public Object a;
    public Object b;
    public Object c;
    public int e;
    public final m_2 d;

    @Override
    public final Object invokeSuspend(Object result) {
        c = result;
        // The result is stored in c and the high bit of e is set before d.b resumes with this
        // object.
        e |= 0x80000000;
        return d.b(null, this);
    }

    public j_2(m_2 statement, M1.c_2 continuation) {
        super(continuation);
        d = statement;
    }
}
