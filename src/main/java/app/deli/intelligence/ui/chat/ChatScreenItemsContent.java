/*
 * Renders one chat item inside a lazy list: for a given index it reads the MessageUi from the
 * captured items and passes it, with rpMeta and onOpenRedPacket, to MessageRow. Before drawing, it
 * turns the scope and index comparisons into change bits, and it skips the item when those bits
 * show nothing new and the composer allows skipping. Callers reach it through the boxed
 * four-argument invoke, which forwards to the typed one.
 */
package app.deli.intelligence.ui.chat;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.deli.intelligence.data.MessageUi;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

/**
 * The three fields are captured once at construction and read on every item call.
 */
public final class ChatScreenItemsContent extends Lambda implements Function4 {
    final List items;
    final Map rpMeta;
    final Function1 onOpenRedPacket;

    public ChatScreenItemsContent(List items, Map rpMeta, Function1 onOpenRedPacket) {
        super(4);
        this.items = items;
        this.rpMeta = rpMeta;
        this.onOpenRedPacket = onOpenRedPacket;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // If the caller's scope bits are zero, the scope is compared here: 4 means changed, 2
        // means unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The index gets the same treatment in the next bit pair: 32 means changed, 16 means
        // unchanged.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Example: changed is 0x80, and scope and index are unchanged, so dirty becomes 0x82 and
        // then 0x92. Masked with 0x93 that equals 146, so the item is skipped.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
            }
            // An index outside the list makes List.get throw.
            MessageUi m = (MessageUi) this.items.get(index);
            composer.startReplaceGroup(-1304960907);
            ScreensKt.MessageRow(m, this.rpMeta, this.onOpenRedPacket, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Bridges Function4 by unboxing index and changed through Number and returning Unit.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
