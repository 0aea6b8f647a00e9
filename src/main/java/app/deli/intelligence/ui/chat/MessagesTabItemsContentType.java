/*
 * Turns an item-based content type function into an index-based one: it looks up the item at the
 * given position and returns whatever contentType gives for it.
 */
package app.deli.intelligence.ui.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class MessagesTabItemsContentType extends Lambda implements Function1 {
    final List items;
    final Function1 contentType;

    public MessagesTabItemsContentType(Function1 contentType, List items) {
        super(1);
        this.contentType = contentType;
        this.items = items;
    }

    public final Object invoke(int i) {
        return this.contentType.invoke(this.items.get(i));
    }

    @Override
    public Object invoke(Object object) {
        // Unboxes the index through Number. Any other argument type fails the cast.
        return invoke(((Number) object).intValue());
    }
}
