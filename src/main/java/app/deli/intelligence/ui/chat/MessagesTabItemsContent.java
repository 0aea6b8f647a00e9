/*
 * Renders one group row in a lazy list: for a given index it reads the GroupUi from the captured
 * items and hands it to GroupRow, together with a click handler that calls onOpen with that
 * group's id. Scope and index comparisons are folded into change bits, and the item is skipped
 * when they show no change and the composer allows skipping. The handler is kept in the composer's
 * remembered slot across recompositions. The boxed Function4 invoke forwards to the typed one.
 */
package app.deli.intelligence.ui.chat;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.deli.intelligence.data.GroupUi;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

public final class MessagesTabItemsContent extends Lambda implements Function4 {
    final List items;
    final Function1 onOpen;

    public MessagesTabItemsContent(List items, Function1 onOpen) {
        super(4);
        this.items = items;
        this.onOpen = onOpen;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // Scope bits of zero mean the caller has no answer, so the scope is compared here: 4 means
        // changed, 2 means unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skipping needs scope unchanged (2), index unchanged (16) and bit 0x80, all at once, for
        // example dirty 0x92.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-632812321, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
            }
            GroupUi g = (GroupUi) this.items.get(index);
            composer.startReplaceGroup(879211970);
            // This inner group wraps only the remember step, so the remembered slot sits in its
            // own group.
            composer.startReplaceGroup(721098833);
            // The click handler is remembered and only rebuilt when onOpen or the group changes.
            boolean invalid = composer.changed(this.onOpen) | composer.changed(g);
            Object remembered = composer.rememberedValue();
            // Empty means no value has been stored yet, as on the first composition.
            if (invalid || remembered == Composer.Companion.getEmpty()) {
                // A local copy makes the handler call the onOpen that was current when the handler
                // was built.
                final Function1 open = this.onOpen;
                remembered = (Function0<Unit>) () -> {
                    // Passes the group's id rather than the group object.
                    open.invoke(g.getId());
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            composer.endReplaceGroup();
            ScreensKt.GroupRow(g, onClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        // Unboxes index and changed through Number and returns Unit to satisfy Function4.
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
