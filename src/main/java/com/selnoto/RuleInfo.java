/*
 * Wraps a Rule together with the serializer and selection that Info keeps. toString returns the
 * rule's name, so anything displaying the info shows that name.
 */
package com.selnoto;

import com.selnoto.db.Serializable;
import com.selnoto.rule.Rule;

/**
 * Info holding a rule.
 *
 */
public class RuleInfo extends Info {
    private Rule rule;

    public RuleInfo(Serializable serializer, Selection selection, Rule rule) {
        super(serializer, selection);
        this.rule = rule;
    }

    public Rule getRule() {
        return(rule);
    }

    public String toString() {
        return(rule.getName());
    }
}
