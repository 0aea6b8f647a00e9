package app.deli.intelligence.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.deli.intelligence.data.GroupUi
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

/**
 * Re-runs ConversationListScreen with the captured values in parameter order, on the given
 * composer. The tab index reaches onAction1 as text. It takes no defaults, so defaultFlags is unused.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun chatScreenLambda15(
  items: List<*>,
  enabled: Boolean,
  text1: String,
  text2: String,
  index: Int,
  walletUi: WalletUi,
  onAction1: (String) -> Unit,
  onAction2: (String) -> Unit,
  onAction3: () -> Unit,
  onAction4: () -> Unit,
  onAction5: () -> Unit,
  changedFlags: Int,
  defaultFlags: Int,
  composer: Composer,
  changed: Int,
) {
  val call: @Composable () -> Unit = {
    ConversationListScreen(
      items as List<GroupUi>, enabled, text1, text2, index, walletUi,
      { tab -> onAction1(tab.toString()) }, onAction2, onAction3, onAction4, onAction5,
    )
  }
  (call as (Composer, Int) -> Unit)(composer, changedFlags or 1)
}
