/*
 * Connection state: idle, connecting, connected with an authed flag, or failed with a message.
 */
package bio.tree.mfs

sealed class ConnState {
    object Idle : ConnState()
    object Connecting : ConnState()
    data class Connected(val authed: Boolean) : ConnState()
    data class Error(val message: String) : ConnState()
}
