/*
 * Request that nests a CardRequest, which can itself nest a Card. The full map shape can therefore
 * be card, holding kind and card, holding the card's fields.
 */
package com.selnoto.touchscreen.wineemotion;

import com.selnoto.db.MappingFactory;

import java.util.Map;

public class CreateCard extends Token {

    protected CardRequest card;

    @Override
    public void read(MappingFactory f, Map m) throws Exception {
        super.read(f, m);
        // Built only when the key is present, and otherwise the field stays as it was.
        if(m.get("card") != null) {
            card = f.create(CardRequest.class, (Map)m.get("card"));
        }
    }

    @Override
    public Map write(MappingFactory f, boolean r) {
        Map m = super.write(f, r);
        // A null request omits the key rather than writing an empty map.
        if(card != null){
            m.put("card", card.write(f, r));
        }
        return m;
    }

    public CardRequest getCard() {
        return card;
    }

    public void setCard(CardRequest card) {
        this.card = card;
    }

}
