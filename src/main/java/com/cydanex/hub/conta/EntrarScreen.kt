/*
 * Builds the sign-in and sign-up screens in Jetpack Compose on one shared layout. TelaConta draws
 * the back button, the title and the subtitle, then the caller's form, and LinkTroca is the
 * tappable line that switches between the two screens. Each screen keeps its fields and flags in
 * MutableState holders and recomputes the error for each field on every recomposition. It passes
 * those holders to an action object, which leads to entrar or criar. Those functions mark the
 * attempt, stop while a request is running or the input fails, then launch the network call, and
 * on success show a toast and pop back.
 */
package com.cydanex.hub.conta

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AlternateEmail
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.cydanex.hub.core.Shadow
import com.cydanex.hub.core.ui.C
import com.cydanex.hub.core.ui.Radius
import com.cydanex.hub.core.ui.ShadowField
import com.cydanex.hub.core.ui.ShadowScreen
import com.cydanex.hub.core.ui.T
import com.cydanex.hub.core.ui.PrimaryButton
import com.cydanex.hub.core.ui.rememberAsync
import com.cydanex.hub.core.ui.userMessage
import com.cydanex.hub.core.model.AppConfig
import com.cydanex.hub.core.ui.Async
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Base comum de Entrar e Cadastro: fundo, cabeçalho simples, voltar e a
 * coluna central de largura controlada.
 */
@Composable
private fun TelaConta(
    titulo: String,
    subtitulo: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The insets are applied before verticalScroll, so the scrolling area stays clear of the
    // system bars and the keyboard, and the form can still scroll when the keyboard shrinks the
    // screen.
    ShadowScreen {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start,
        ) {
            // The header is a fixed 56dp row that holds only the back button. Both screens pass an
            // onBack that pops the back stack.
            Box(
                Modifier
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Voltar",
                        tint = C.fg,
                    )
                }
            }
            // The title, the subtitle and the caller's content sit inside Largura with a 460dp
            // limit. Content runs in a ColumnScope, so callers can use column modifiers on their
            // fields.
            Largura(larguraMax = 460.dp) {
                Text(titulo, style = T.h1)
                Spacer(Modifier.height(8.dp))
                Text(subtitulo, style = T.bodyMuted)
                Spacer(Modifier.height(22.dp))
                content()
            }
        }
    }
}

/** Linha de troca de tela ("Ainda não tem conta? Criar conta"). */
@Composable
private fun LinkTroca(texto: String, acao: String, onClick: () -> Unit) {
    // The row is clipped to Radius.md before clickable, so the press ripple follows the rounded
    // shape. heightIn keeps the touch target at least 48dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.md)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            buildAnnotatedString {
                append("$texto ")
                withStyle(SpanStyle(color = C.accent2, fontWeight = FontWeight.Bold)) {
                    append(acao)
                }
            },
            style = T.body.copy(color = C.muted),
            textAlign = TextAlign.Center,
        )
    }
}

/** Entrar: valida o formulário e chama o login; chamado por [EntrarContaAction]. */
internal fun entrar(
    focus: FocusManager,
    scope: CoroutineScope,
    tentou: MutableState<Boolean>,
    carregando: MutableState<Boolean>,
    email: MutableState<String>,
    senha: MutableState<String>,
    erro: MutableState<String?>,
    nav: NavHostController,
) {
    // tentou is set before any check, so a refused call still reveals the messages that
    // EntrarScreen shows only after an attempt, such as "Digite seu e-mail.".
    tentou.value = true
    // The guard refuses while a request is in flight, so a double tap or the Go key plus the
    // button cannot start two logins. It also refuses a blank or invalid e-mail or an empty
    // password. The password is only tested for emptiness, so a password made of spaces passes.
    if (carregando.value || email.value.isBlank() || !emailValido(email.value) || senha.value.isEmpty()) return
    // Clearing focus closes the keyboard before the request starts.
    focus.clearFocus()
    // carregando is set synchronously, before launch, so a second call in the same frame already
    // sees true and returns at the guard. The previous server error is cleared so it does not sit
    // beside the new attempt.
    carregando.value = true; erro.value = null
    // The scope comes from rememberCoroutineScope, so the request is cancelled if EntrarScreen
    // leaves composition.
    scope.launch {
        // CancellationException é relançada para o cancelamento não virar mensagem de erro.
        try {
            // The e-mail is trimmed but the password is sent exactly as typed. The values are read
            // inside the coroutine, and the fields are disabled while carregando is true.
            Shadow.api.login(email.value.trim(), senha.value)
            Shadow.toast("Bem-vindo de volta!")
            // On success the login screen pops, which returns to whatever screen opened it.
            nav.popBackStack()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure is turned into text by userMessage and stored in erro, which
            // ErroBox displays.
            erro.value = e.userMessage()
        } finally {
            // The finally block resets carregando in every outcome, including cancellation, which
            // turns the fields and the button back on.
            carregando.value = false
        }
    }
}

/**
 * Login screen. It keeps the e-mail, password, attempt flag and server error as saveable state,
 * and derives the field errors from them. Both the button and the keyboard's Go key trigger the
 * EntrarContaAction built here. A link switches to sign-up, and another opens the forgot-password
 * dialog.
 */
@Composable
fun EntrarScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Each holder is kept as an object (emailS) and also as a delegated var. The action needs the
    // MutableState itself, so it can read and write the value outside composition.
    val emailS = rememberSaveable { mutableStateOf("") }
    var email by emailS
    val senhaS = rememberSaveable { mutableStateOf("") }
    var senha by senhaS
    val tentouS = rememberSaveable { mutableStateOf(false) }
    val tentou by tentouS
    // carregando uses plain remember rather than rememberSaveable, so after the activity is
    // recreated it starts as false again.
    val carregandoS = remember { mutableStateOf(false) }
    val carregando by carregandoS
    val erroS = rememberSaveable { mutableStateOf<String?>(null) }
    var erro by erroS
    // The dialog flag is not saveable, so the dialog is closed after recreation.
    var esqueciSenha by remember { mutableStateOf(false) }

    // A blank e-mail is flagged only after an attempt. A non-blank address that emailValido
    // rejects shows "E-mail inválido." at once while typing, without waiting for tentou.
    val erroEmail = when {
        email.isBlank() -> if (tentou) "Digite seu e-mail." else null
        !emailValido(email) -> "E-mail inválido."
        else -> null
    }
    // At login the password is only checked for emptiness, and only after an attempt. There is no
    // length rule here.
    val erroSenha = if (tentou && senha.isEmpty()) "Digite sua senha." else null

    // The action is rebuilt on every recomposition from the same holders. Both the Go key and the
    // Entrar button invoke it.
    val entrar = EntrarContaAction(focus, scope, tentouS, carregandoS, emailS, senhaS, erroS, nav)

    TelaConta(
        titulo = "Entrar",
        subtitulo = "Sua conta guarda seu plano, suas avaliações e seu perfil.",
        onBack = { nav.popBackStack() },
    ) {
        // onValueChange trims, so spaces at either end never enter the e-mail. Any edit clears
        // erro, so a stale server message goes away once the user changes the input.
        ShadowField(
            value = email,
            onValueChange = { email = it.trim(); erro = null },
            label = "E-mail", placeholder = "voce@email.com",
            leadingIcon = Icons.Rounded.AlternateEmail, error = erroEmail,
            enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email, imeAction = ImeAction.Next,
                capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(10.dp))
        // The password is stored untrimmed, and Go on this field submits the form.
        ShadowField(
            value = senha,
            onValueChange = { senha = it; erro = null },
            label = "Senha",
            leadingIcon = Icons.Rounded.Lock, isPassword = true, error = erroSenha,
            enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Go,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onGo = { entrar() }),
        )
        Spacer(Modifier.height(12.dp))
        ErroBox(erro)
        Spacer(Modifier.height(12.dp))
        // loading follows carregando, so the button shows progress while the request runs.
        PrimaryButton("Entrar", onClick = { entrar() }, modifier = Modifier.fillMaxWidth(), loading = carregando)
        Spacer(Modifier.height(4.dp))
        // clip comes before clickable so the ripple is rounded. The padding comes after clickable,
        // so it enlarges the touch area too.
        Text(
            "Esqueci a senha",
            style = T.label.copy(color = C.muted),
            modifier = Modifier
                .clip(Radius.sm)
                .clickable(role = Role.Button) { esqueciSenha = true }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        )

        if (esqueciSenha) {
            // The trimmed e-mail is passed so the dialog can mention it. Closing the dialog just
            // clears the flag.
            EsqueciSenhaDialog(email.trim()) { esqueciSenha = false }
        }
        LinkTroca("Ainda não tem conta?", "Criar conta") {
            // Se o anterior já é a tela de cadastro, volta VIVA em vez de navegar
            // de novo (evita empilhar Entrar→Cadastro→Entrar→…). Senão vai pro
            // cadastro SEM remover o Entrar do caminho: o "voltar" do sistema
            // retorna ao Entrar.
            if (nav.previousBackStackEntry?.destination?.route == "cadastro") {
                nav.popBackStack()
            } else {
                nav.navigate("cadastro")
            }
        }
    }
}

/**
 * "Esqueci a senha": orienta a falar com o suporte. Se o e-mail já estiver
 * preenchido na tela de entrar, o texto cita esse endereço.
 */
@Composable
private fun EsqueciSenhaDialog(email: String, onClose: () -> Unit) {
    // The context is needed to open the support link from the click handler.
    val ctx = LocalContext.current
    // The config loads when the dialog enters composition. Until the state is Async.Ok, whether
    // still loading or failed, canal is null, so no open button is shown.
    val canal = rememberAsync { Shadow.api.config() }.state.let {
        // Canal de suporte da config: supportUrl, senão Telegram, senão YouTube.
        // Sem nenhum, o diálogo fica sem o botão de abrir.
        (it as? Async.Ok<AppConfig>)?.data
            ?.run { supportUrl ?: telegramUrl ?: youtubeUrl }
    }

    // A tap outside the dialog or the back key calls onClose, the same as the Fechar button.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = C.panelHi,
        titleContentColor = C.fg,
        textContentColor = C.muted,
        title = { Text("Esqueci a senha", style = T.h3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The address is included only if it contains '@'. For example, "ana@x" adds "
                // (ana@x)" even though emailValido may reject it, while "ana" adds nothing.
                Text(
                    "Fale com o suporte do Shadow Ports e informe o e-mail da sua conta" +
                        (if (email.contains('@')) " ($email)" else "") + ".",
                    style = T.bodyMuted,
                )
                Text(
                    "Você recebe uma senha provisória. Entre com ela e troque em Perfil > Ajustes > Trocar senha.",
                    style = T.bodyMuted,
                )
                Text(
                    "Seu plano, suas avaliações e seu perfil continuam na conta.",
                    style = T.small,
                )
            }
        },
        confirmButton = {
            if (canal != null) {
                // This text button exists only when a support link was found. It opens the link
                // and then closes the dialog.
                Text(
                    "Abrir o suporte",
                    style = T.label.copy(color = C.accent2),
                    modifier = Modifier.clip(Radius.sm).clickable(role = Role.Button) {
                        ctx.abrirLink(canal)
                        onClose()
                    }.padding(12.dp),
                )
            }
        },
        dismissButton = {
            Text(
                "Fechar",
                style = T.label.copy(color = C.muted),
                modifier = Modifier.clip(Radius.sm).clickable(role = Role.Button, onClick = onClose)
                    .padding(12.dp),
            )
        },
    )
}

// Tocar no botão sempre marca a tentativa: se algo está errado, os erros
// aparecem nos campos em vez de o botão ficar morto. Chamado por [CadastroCriarAction].
internal fun criar(
    valido: Boolean,
    focus: FocusManager,
    scope: CoroutineScope,
    tentou: MutableState<Boolean>,
    carregando: MutableState<Boolean>,
    erro: MutableState<String?>,
    nav: NavHostController,
    email: MutableState<String>,
    senha: MutableState<String>,
    nome: MutableState<String>,
    sobrenome: MutableState<String>,
) {
    // The attempt is marked before the guard, so fields that CadastroScreen flags only after an
    // attempt, such as an empty name, show their messages even when nothing is sent.
    tentou.value = true
    // valido comes from the composition that built the action, so it reflects the latest
    // field values.
    if (carregando.value || !valido) return
    // Clearing focus closes the keyboard before the request starts.
    focus.clearFocus()
    carregando.value = true; erro.value = null
    // This coroutine runs in the screen's scope, so leaving the screen cancels the request.
    scope.launch {
        // Cancelamento relançado — ver o catch equivalente no `entrar` acima.
        try {
            // The e-mail, first name and surname are trimmed, and the password is sent as typed.
            // The confirmation value is never sent, because it only counts through valido.
            Shadow.api.register(email.value.trim(), senha.value, nome.value.trim(), sobrenome.value.trim())
            Shadow.toast("Conta criada. Bem-vindo ao Shadow Hub!")
            // Popping up to and including "entrar" returns to whatever opened the login screen.
            // For example, Home→Entrar→Cadastro ends at Home. If "entrar" is not in the stack,
            // popBackStack returns false and a plain pop removes only Cadastro, so Home→Cadastro
            // also ends at Home.
            if (!nav.popBackStack("entrar", inclusive = true)) nav.popBackStack()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Failures go into erro as userMessage text, while cancellation is rethrown first.
            erro.value = e.userMessage()
        } finally {
            // carregando is reset in every outcome, which turns the form back on.
            carregando.value = false
        }
    }
}

/**
 * Sign-up screen. It holds the name, surname, e-mail, password and confirmation, and works out an
 * error for each field plus an overall validity flag that it passes to CadastroCriarAction. The
 * guard in criar refuses submission when that flag is false.
 */
@Composable
fun CadastroScreen(nav: NavHostController) {
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val nomeS = rememberSaveable { mutableStateOf("") }
    var nome by nomeS
    val sobrenomeS = rememberSaveable { mutableStateOf("") }
    var sobrenome by sobrenomeS
    val emailS = rememberSaveable { mutableStateOf("") }
    var email by emailS
    val senhaS = rememberSaveable { mutableStateOf("") }
    var senha by senhaS
    // confirma has no separate holder because only this composable reads it. It reaches criar only
    // through formularioValido.
    var confirma by rememberSaveable { mutableStateOf("") }
    val tentouS = rememberSaveable { mutableStateOf(false) }
    val tentou by tentouS
    // The loading flag is not saveable and starts false after recreation.
    val carregandoS = remember { mutableStateOf(false) }
    val carregando by carregandoS
    val erroS = rememberSaveable { mutableStateOf<String?>(null) }
    var erro by erroS

    // Validação local: nome e sobrenome preenchidos, e-mail válido, senha com
    // ao menos 8 caracteres e confirmação igual à senha.
    val erroNome = if (tentou && nome.isBlank()) "Digite seu nome." else null
    // The surname, like the name, is flagged only after an attempt, and a surname made only of
    // spaces counts as blank.
    val erroSobrenome = if (tentou && sobrenome.isBlank()) "Digite seu sobrenome." else null
    val erroEmail = when {
        email.isBlank() -> if (tentou) "Digite seu e-mail." else null
        !emailValido(email) -> "E-mail inválido."
        else -> null
    }
    // Once the password is non-empty, the length rule applies at once. For example, "abc" shows
    // the 8-character message while typing, but an empty password shows "Crie uma senha." only
    // after an attempt.
    val erroSenha = when {
        senha.isEmpty() -> if (tentou) "Crie uma senha." else null
        senha.length < 8 -> "A senha precisa ter pelo menos 8 caracteres."
        else -> null
    }
    // A mismatch shows as soon as the confirmation is non-empty. For example, senha "abcdefgh"
    // with confirma "abc" shows "As senhas não são iguais.".
    val erroConfirma = when {
        confirma.isEmpty() -> if (tentou) "Repita a senha." else null
        confirma != senha -> "As senhas não são iguais."
        else -> null
    }
    // These are the same checks as the messages above, in boolean form, and this flag is what
    // criar's guard tests. The messages and this flag must be changed together. The length rule
    // counts characters, so eight spaces pass.
    val formularioValido = nome.isNotBlank() && sobrenome.isNotBlank() &&
        emailValido(email) && senha.length >= 8 && confirma == senha

    // The action is rebuilt on every recomposition, so it captures the current formularioValido
    // along with the shared holders.
    val criar = CadastroCriarAction(formularioValido, focus, scope, tentouS, carregandoS, erroS, nav, emailS, senhaS, nomeS, sobrenomeS)

    TelaConta(
        titulo = "Criar conta",
        subtitulo = "Leva um minuto. Depois é só escolher seu plano.",
        onBack = { nav.popBackStack() },
    ) {
        // Nome e sobrenome limitados a 40 caracteres.
        ShadowField(
            value = nome, onValueChange = { nome = it; erro = null },
            label = "Nome", leadingIcon = Icons.Rounded.Person,
            error = erroNome, maxLength = 40, enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(10.dp))
        ShadowField(
            value = sobrenome, onValueChange = { sobrenome = it; erro = null },
            label = "Sobrenome", leadingIcon = Icons.Rounded.Person,
            error = erroSobrenome, maxLength = 40, enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next,
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(10.dp))
        ShadowField(
            value = email, onValueChange = { email = it.trim(); erro = null },
            label = "E-mail", placeholder = "voce@email.com",
            leadingIcon = Icons.Rounded.AlternateEmail, error = erroEmail, enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email, imeAction = ImeAction.Next,
                capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(10.dp))
        ShadowField(
            value = senha, onValueChange = { senha = it; erro = null },
            label = "Senha (8 ou mais caracteres)",
            leadingIcon = Icons.Rounded.Lock, isPassword = true,
            error = erroSenha, enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Next,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
        )
        Spacer(Modifier.height(10.dp))
        ShadowField(
            value = confirma, onValueChange = { confirma = it; erro = null },
            label = "Confirmar senha",
            leadingIcon = Icons.Rounded.Lock, isPassword = true,
            error = erroConfirma, enabled = !carregando,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Go,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onGo = { criar() }),
        )
        Spacer(Modifier.height(12.dp))
        ErroBox(erro)
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Criar conta", onClick = { criar() }, modifier = Modifier.fillMaxWidth(), loading = carregando)
        Spacer(Modifier.height(10.dp))
            LinkTroca("Já tem conta?", "Entrar") {
                // Se o anterior já é a tela de Entrar (caiu aqui pelo 'já tem
                // conta?'), volta VIVA em vez de navegar de novo. Senão navega
                // removendo o Cadastro do caminho (inclusive), evitando reempilhar
                // Entrar→Cadastro→Entrar→…
                if (nav.previousBackStackEntry?.destination?.route == "entrar") {
                    nav.popBackStack()
                } else {
                    nav.navigate("entrar") { popUpTo("cadastro") { inclusive = true } }
                }
            }
    }
}
