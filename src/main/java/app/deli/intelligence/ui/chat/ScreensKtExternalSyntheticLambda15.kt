package app.deli.intelligence.ui.chat

import androidx.compose.runtime.Composer
import app.deli.intelligence.data.WalletUi

// Re-runs the captured composable call with the supplied composer and change flags.
class ScreensKtExternalSyntheticLambda15(
  val items: List<*>,
  val enabled: Boolean,
  val text1: String,
  val text2: String,
  val index: Int,
  val walletUi: WalletUi,
  val onAction1: (String) -> Unit,
  val onAction2: (String) -> Unit,
  val onAction3: () -> Unit,
  val onAction4: () -> Unit,
  val onAction5: () -> Unit,
  val changedFlags: Int,
  val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Positional pass-through: the captured values go first in constructor order, then the runtime's
   * composer and changed. changedFlags and defaultFlags stay fixed from capture; only changed
   * varies per call.
   */
  override fun invoke(composer: Composer, changed: Int) {
    return chatScreenLambda15(
      items,
      enabled,
      text1,
      text2,
      index,
      walletUi,
      onAction1,
      onAction2,
      onAction3,
      onAction4,
      onAction5,
      changedFlags,
      defaultFlags,
      composer,
      changed,
    )
  }
}
