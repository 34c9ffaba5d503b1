// Substituto do backend do Shadow Hub (stubs/backend): sobe o servidor sozinho, fora dos testes.
// Porta: o primeiro argumento, ou a da propriedade shadowhub.api, ou 18765.
package stubs.backend

fun main(args: Array<String>) {
    val porta = args.firstOrNull()?.toInt()
        ?: System.getProperty("shadowhub.api")?.substringAfterLast(':')?.trimEnd('/')?.toIntOrNull() ?: 18765
    val stub = BackendStub(porta).iniciar()
    println("Backend substituto em ${stub.base} (Ctrl+C para parar)")
}
