/*
 * Request that adds a kind string and an optional nested card to whatever Token maps. Read and
 * write call Token first and then handle these two keys.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CardRequest extends Token {
    
    /**
     * Separate from the nested card's own kind. When both are set, one is written at the top level
     * and the other inside the card map.
     */
    protected String kind;
    protected Card card;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        setKind(f.getString(m, "kind"));

        // The card is built only when its key is present, so a fresh request without one keeps a
        // null card.
        if (m.get("card") != null) {
            card = f.create(Card.class, (Map) m.get("card"));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "kind", getKind());
        // A null card omits the key entirely.
        if (card != null) {
            m.put("card", card.write(f, r));
        }
        return m;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

}
