/*
 * A stateless function that returns null for any item. It is shared through INSTANCE, so every
 * caller uses the same object.
 */
package app.deli.intelligence.ui.chat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Default content type for every item: none.
public final class MessagesTabItemsDefaultContentType extends Lambda implements Function1 {
    /**
     * With no state, reusing this one instance is enough.
     */
    public static final MessagesTabItemsDefaultContentType INSTANCE = new MessagesTabItemsDefaultContentType();

    public MessagesTabItemsDefaultContentType() {
        super(1);
    }

    @Override
    public final Void invoke(Object o) {
        return null;
    }
}
