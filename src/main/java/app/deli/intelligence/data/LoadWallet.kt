/*
 * Fetches the wallet summary, then the ledger; if either throws, the whole Result fails.
 */
package app.deli.intelligence.data

internal suspend fun AppViewModel.loadWalletResult(): Result<Pair<WalletSummaryDto, List<LedgerEntryDto>>> {
        return runCatching {
            api.wallet() to api.ledger()
        }
    }
