/*
 * A fixed, in-memory demo-mode catalog: two plans, an app configuration carrying the beta/alpha
 * terms text, and a single game with three releases on the alpha, beta and public channels.
 * Everything is built once when the object is first touched, and the properties are set up in
 * declaration order. The plano and jogo lookups scan those lists by exact id and return null when
 * nothing matches, so callers must handle a missing entry.
 */
package com.cydanex.hub.data

import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.model.Game
import com.cydanex.hub.core.model.Plan
import com.cydanex.hub.core.model.Release
import com.cydanex.hub.core.model.Spec

/**
 * As a Kotlin object this is one shared instance, created on first access. Its vals are read-only
 * references to lists built from literals, so every caller sees the same data.
 */
object DemoCatalogo {

    /**
     * The free plan comes first with every price at 0. Only shadow1 sets highlight. Plan ids must be
     * unique because plano() returns the first match.
     */
    val planos: List<Plan> = listOf(
        Plan(
            id = "free",
            name = "Gratuito",
            rank = 0,
            priceCents = 0,
            role = "Membro",
            tagline = "Para todo mundo jogar.",
            benefits = listOf("Jogos públicos liberados", "Instalação e atualização pelo Shadow Hub", "Avaliar os jogos, comentar e relatar bugs", "Perfil personalizável"),
            colorHex = "#8D97B8",
        ),
        Plan(
            id = "shadow1",
            name = "Apoiador",
            rank = 5,
            priceCents = 1000,
            role = "Apoiador",
            tagline = "Apoie o projeto e jogue as versões beta e alpha antes de todo mundo.",
            benefits = listOf("Acesso às versões BETA e ALPHA dos jogos, antes de todo mundo", "Selo de Apoiador no perfil", "Moldura exclusiva na foto de perfil", "Seu nome na lista de apoiadores"),
            colorHex = "#FFD23F",
            highlight = true,
        ),
    )

    /**
     * The terms text is joined with "\n" plus a separate "\n" between items, which leaves a blank
     * line between paragraphs. The leading 1 is passed positionally before the named arguments,
     * which Kotlin allows only because it comes first.
     */
    val config: AppConfig = AppConfig(
        1,
        leakTermsText =
            "Termo de responsabilidade das versões Beta e Alpha\n" +
            "\n" +
            "As versões Beta e Alpha são exclusivas dos apoiadores. Elas existem para testar os ports antes do lançamento público e não podem ser repassadas.\n" +
            "\n" +
            "1. Selo pessoal. Cada APK Beta ou Alpha é gerado na hora do download com um selo próprio da sua conta, gravado dentro do arquivo. O selo não aparece no jogo e continua no arquivo mesmo que ele seja renomeado ou reenviado.\n" +
            "\n" +
            "2. Identificação de vazamento. Se um APK Beta ou Alpha aparecer na internet, em grupos ou em qualquer lugar fora do Shadow Hub, o selo mostra de qual conta ele saiu.\n" +
            "\n" +
            "3. Perda da assinatura. Quem vazar, compartilhar ou revender uma versão Beta ou Alpha perde a assinatura na hora, sem reembolso, e a conta deixa de ter acesso a essas versões.\n" +
            "\n" +
            "4. Sua responsabilidade. Você responde pelos APKs baixados com a sua conta. Não empreste a conta e não envie os arquivos para outras pessoas, nem para amigos.\n" +
            "\n" +
            "Ao aceitar, você declara que leu e concorda com este termo.",
        demo = true,
    )

    /**
     * Declared const, so it is a compile-time constant that can also be used in annotations and
     * other constant expressions.
     */
    const val VERSAO_TERMO = 1
    /**
     * This is a whole-day count. Converted to milliseconds, 30 × 86_400_000 = 2_592_000_000, which
     * exceeds Int.MAX_VALUE (2_147_483_647), so that product must be computed as Long.
     */
    const val DIAS_PLANO = 30

    // Só o Naruto Storm 2 no demo
    const val STORM2 = "storm2pc"
    private const val MIDIA = "file:///android_asset/demo/storm2pc"
    /**
     * The size is in bytes and shared by all three releases: 122_963_250 / 1_048_576 ≈ 117.3 MiB,
     * or about 123.0 MB in decimal units. The L suffix keeps the constant a Long, matching the
     * other byte and millisecond values here.
     */
    private const val TAMANHO_STORM2 = 122_963_250L
    /**
     * This value is the publishedAt of every release and also the game's updatedAt, so they all
     * show one identical moment.
     */
    private const val DATA_STORM2 = 1_794_495_600_000L

    /**
     * Releases are listed newest first: versionCode runs 70, 60, 52 and minRank runs 4, 3, 0. Only
     * the public release has sealed = false.
     */
    private val storm2: Game = Game(
        id = STORM2,
        title = "Naruto Shippuden: Ultimate Ninja Storm 2",
        subtitle = "Port nativo da versão de PC",
        tag = "PC nativo",
        genre = "Luta",
        originalPlatform = "PC (Steam)",
        coverUrl = "$MIDIA/capa.jpg",
        bannerUrl = "$MIDIA/banner.jpg",
        trailerUrl = "asset:///demo/storm2pc/trailer.mp4",
        screenshots = (1..4).map { "$MIDIA/captura$it.jpg" },
        packageName = "com.cydanex.storm2nativo",
        status = "disponivel",
        description = "Naruto Shippuden: Ultimate Ninja Storm 2 rodando direto no Android, sem emulador. Este é um port nativo: o código da versão de PC foi recompilado para o processador do celular, então o jogo usa o aparelho de verdade em vez de gastar desempenho traduzindo tudo na hora.\n" +
            "\n" +
            "O jogo abre por um launcher próprio, onde você escolhe o limite de 30 ou 60 FPS, geração de quadros, tela larga e os controles. Dá para jogar com os botões na tela ou com controle físico, usar mods e jogar com a tradução em português do Brasil. Um save 100% completo já vem como opção para quem quer todos os personagens liberados.",
        highlights = listOf(
            "Port nativo: recompilado para Android, sem emulador",
            "Launcher próprio com todas as opções do jogo",
            "30 ou 60 FPS, com opção de gerar quadros",
            "Tela larga (widescreen)",
            "Controles na tela e controle físico",
            "Suporte a mods",
            "Tradução em português do Brasil",
            "Save 100% completo opcional",
        ),
        requirementsMin = listOf(
            Spec("Sistema", "Android 11"),
            Spec("Processador", "64 bits (ARMv8)"),
            Spec("Memória RAM", "4 GB"),
            Spec("GPU", "Vulkan 1.1 (Adreno 610 / Mali-G57 ou melhor)"),
            Spec("Armazenamento", "9 GB livres"),
        ),
        requirementsRec = listOf(
            Spec("Processador", "Snapdragon 695 / Dimensity 7050 ou melhor"),
            Spec("Memória RAM", "8 GB"),
        ),
        notes = listOf("Os dados do jogo (cerca de 7,8 GB) são baixados pelo launcher do próprio jogo na primeira vez que ele abre. Use Wi-Fi."),
        releases = listOf(
            // Demo: só uma versão alpha, pra mostrar como fica o canal Alpha (Shadow 4 e Shadow LL)
            Release(
                id = "storm2pc-1.2.0-alpha",
                channel = "alpha",
                minRank = 4,
                versionName = "1.2.0-alpha",
                versionCode = 70,
                sizeBytes = TAMANHO_STORM2,
                notes = "Exemplo de demonstração: esta versão não existe de verdade. Ela aparece só para mostrar como fica o canal Alpha (Shadow 4 e Shadow LL) no modo demonstração.",
                publishedAt = DATA_STORM2,
                sealed = true,
            ),
            // Demo: só uma versão beta, pra mostrar como fica o canal Beta (Shadow 3 ou superior)
            Release(
                id = "storm2pc-1.1.0-beta",
                channel = "beta",
                minRank = 3,
                versionName = "1.1.0-beta",
                versionCode = 60,
                sizeBytes = TAMANHO_STORM2,
                notes = "Exemplo de demonstração: esta versão não existe de verdade. Ela aparece só para mostrar como fica o canal Beta (Shadow 3 ou superior) no modo demonstração.",
                publishedAt = DATA_STORM2,
                sealed = true,
            ),
            // Demo: a versão pública atual, pra mostrar como fica o canal Público
            Release(
                id = "storm2pc-1.0.4",
                channel = "public",
                minRank = 0,
                versionName = "1.0.4",
                versionCode = 52,
                sizeBytes = TAMANHO_STORM2,
                notes = "Versão pública atual.",
                publishedAt = DATA_STORM2,
                sealed = false,
            ),
        ),
        updatedAt = DATA_STORM2,
    )

    /**
     * The list must stay declared after storm2. Object properties initialize top to bottom, so
     * placing this line above storm2 would read it before it was assigned and put null into a
     * List<Game>.
     */
    val jogos: List<Game> = listOf(storm2)

    /**
     * Uses find, which walks planos in order and returns the first element whose id equals the
     * argument exactly (case-sensitive), or null. For example, plano("free") returns the Gratuito
     * plan, while plano("Free") returns null.
     */
    fun plano(id: String): Plan? = planos.find { it.id == id }
    /**
     * Works the same way over jogos. With the single entry, only STORM2 ("storm2pc") resolves to a
     * game, and any other id returns null.
     */
    fun jogo(id: String): Game? = jogos.find { it.id == id }
}
