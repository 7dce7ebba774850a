package httpresponse

class ExecuteStatementLambda {
    /**
     * Returns the chained result unchanged and unchecked; it may be null.
     */
    suspend fun execute(call: d1.c_2): Any? {
        val method = L0.p_2.y(call.c()).g()
        return method
    }
}
