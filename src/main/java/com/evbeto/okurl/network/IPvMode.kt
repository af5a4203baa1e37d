/*
 * Address-family choices: system order, one family first, or one family alone.
 */
package com.evbeto.okurl.network

/**
 * Which address families DnsSelector keeps, and which it puts first.
 */
enum class IPvMode {
  SYSTEM,
  IPV6_FIRST,
  IPV4_FIRST,
  IPV6_ONLY,
  IPV4_ONLY,
}
