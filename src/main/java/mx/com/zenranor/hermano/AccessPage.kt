/*
 * Lists the three access screens: login, registration and account recovery.
 */
package mx.com.zenranor.hermano

enum class AccessPage { LOGIN, REGISTER, RECOVER }
