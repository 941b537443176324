/*
 * Response describing a reader poll: three status strings plus an optional card, on top of the
 * base response fields. Read fills the strings through f.getString and builds the card from a
 * nested map only when present. Write puts all three strings through f.put and nests the card's
 * own map only when a card is set.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CardResponse extends WineRestResponse {

    /**
     * These three state values are kept as raw text, so callers compare or parse them themselves.
     */
    protected String readerState;
    protected String cardState;
    protected String changed;
    protected Card card;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        setReaderState(f.getString(m, "readerState"));
        setCardState(f.getString(m, "cardState"));
        setChanged(f.getString(m, "changed"));
        // The card key may be absent, for example when no card was read, and the field then stays
        // null.
        if(m.get("card") != null) {
            card = f.create(Card.class, (Map)m.get("card"));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        f.put(m, "readerState", getReaderState());
        f.put(m, "cardState", getCardState());
        f.put(m, "changed", getChanged());
        // Only the card is skipped when null. The three strings always go through f.put, whatever
        // their value.
        if(card != null){
            m.put("card", card.write(f, r));
        }
        return m;
    }

    public String getReaderState() {
        return readerState;
    }

    public void setReaderState(String readerState) {
        this.readerState = readerState;
    }

    public String getCardState() {
        return cardState;
    }

    public void setCardState(String cardState) {
        this.cardState = cardState;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }
}
