/*
 * Holds wallet display state, starting as loading, with zero amounts, no entries and no error.
 */
package app.deli.intelligence.data

data class WalletUi(
  val balanceMicro: Long = 0,
  val frozenMicro: Long = 0,
  val currency: String = "USDT",
  val status: String = "",
  val entries: List<LedgerEntryDto> = emptyList(),
  val loading: Boolean = true,
  val error: String? = null,
)
