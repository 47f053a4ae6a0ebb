package mx.com.zenranor.hermano

import org.junit.Assert.assertNull
import org.junit.Test

class AccessTest : AppScreens() {
    @Test
    fun signInAndSignOut() {
        signIn("ana@hermano.test", "ana-clave-segura")
        shows("Aquí hay un lugar para ti, Ana.")
        tap("Cerrar sesión")
        shows("Entrar")
        assertNull(model.user)
    }
}
