package com.garnonia.android

import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/** SocketFactory that enables TCP_NODELAY on every socket it creates, so small
 *  messages go out immediately instead of being held back by Nagle's algorithm.
 */
internal object NoDelaySockets : SocketFactory() {
  private val base: SocketFactory = SocketFactory.getDefault()
  /**
   * Setting TCP_NODELAY is best effort; a socket that rejects the option is still returned rather
   * than failing the connect.
   */
  private fun nd(s: Socket): Socket = s.also { runCatching { it.tcpNoDelay = true } }

  /**
   * The unconnected overload matters too, since callers that connect later still get the option
   * set here.
   */
  override fun createSocket(): Socket = base.createSocket().let(::nd)
  override fun createSocket(host: String, port: Int): Socket = base.createSocket(host, port).let(::nd)
  override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
    base.createSocket(host, port, localHost, localPort).let(::nd)
  override fun createSocket(host: InetAddress, port: Int): Socket = base.createSocket(host, port).let(::nd)
  override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
    base.createSocket(address, port, localAddress, localPort).let(::nd)
}
