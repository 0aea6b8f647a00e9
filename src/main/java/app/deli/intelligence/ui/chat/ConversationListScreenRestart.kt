package app.deli.intelligence.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.deli.intelligence.data.GroupUi
import app.deli.intelligence.data.WalletUi

// Re-runs the captured composable call with the supplied composer and change flags.
class ConversationListScreenRestart(
  val groups: List<*>,
  val syncing: Boolean,
  val error: String,
  val email: String,
  val tab: Int,
  val wallet: WalletUi,
  val onSelectTab: (String) -> Unit,
  val onOpen: (String) -> Unit,
  val onRefresh: () -> Unit,
  val onLogout: () -> Unit,
  val onRefreshWallet: () -> Unit,
  val changedFlags: Int,
  val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Positional pass-through: the captured values go first in constructor order, then the runtime's
   * composer and changed. changedFlags and defaultFlags stay fixed from capture; only changed
   * varies per call.
   */
  override fun invoke(composer: Composer, changed: Int) {
    return restartConversationListScreen(
      groups,
      syncing,
      error,
      email,
      tab,
      wallet,
      onSelectTab,
      onOpen,
      onRefresh,
      onLogout,
      onRefreshWallet,
      changedFlags,
      defaultFlags,
      composer,
      changed,
    )
  }
}

/**
 * Re-runs ConversationListScreen with the captured values in parameter order, on the given
 * composer. The selected tab index reaches onSelectTab as text. It takes no defaults, so
 * defaultFlags is unused.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun restartConversationListScreen(
  groups: List<*>,
  syncing: Boolean,
  error: String,
  email: String,
  tab: Int,
  wallet: WalletUi,
  onSelectTab: (String) -> Unit,
  onOpen: (String) -> Unit,
  onRefresh: () -> Unit,
  onLogout: () -> Unit,
  onRefreshWallet: () -> Unit,
  changedFlags: Int,
  defaultFlags: Int,
  composer: Composer,
  changed: Int,
) {
  val call: @Composable () -> Unit = {
    ConversationListScreen(
      groups as List<GroupUi>, syncing, error, email, tab, wallet,
      { selected -> onSelectTab(selected.toString()) }, onOpen, onRefresh, onLogout, onRefreshWallet,
    )
  }
  (call as (Composer, Int) -> Unit)(composer, changedFlags or 1)
}
