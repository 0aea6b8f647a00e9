/*
 * Turns an item-based key function into an index-based one: it fetches the item at the position
 * and returns whatever key gives for it.
 */
package app.deli.intelligence.ui.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MessagesTabItemsKey extends Lambda implements Function1 {
    final List items;
    final Function1 key;

    public MessagesTabItemsKey(Function1 key, List items) {
        super(1);
        this.key = key;
        this.items = items;
    }

    /**
     * Each call reads the captured list, so later changes to that list show up here.
     */
    public final Object invoke(int i) {
        return this.key.invoke(this.items.get(i));
    }

    @Override
    public Object invoke(Object object) {
        return invoke(((Number) object).intValue());
    }
}
