package com.selnoto.terminal.ingenico.nua;

import com.selnoto.db.MappableAdapter;
import com.selnoto.db.MappingFactory;
import com.selnoto.touchscreen.wineemotion.Token;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of a Message. It is a flat set of transaction fields plus the nested amount map, token,
 * cashback_limit and error info. Flat fields use keys named exactly as the fields, and read and
 * write handle the same flat keys.
 */
public class Resource extends MappableAdapter {
    
    protected String event_type;
    protected String txn_type;
    protected String status;
    protected String ecr_action;
    protected String payment_type;
    protected String check_number;
    /**
     * Keyed by name, one Currency per key. It stays null when the data had no amount key. Entries
     * keep the keys from the input as they are.
     */
    protected Map<String, Currency> amount;
    protected String transaction_date;
    protected String account_name;
    protected String ref_number;
    /**
     * ref_number and ref_num are separate keys. Each is filled only from its own key, and nothing
     * merges them.
     */
    protected String ref_num;
    protected Token token;
    protected String invoice;
    protected String cust_card_brand;
    /**
     * A single Currency, unlike amount, which is a map of them.
     */
    protected Currency cashback_limit;
    protected String client_txn_id;
    protected String exp;
    protected String pan;
    /**
     * Boxed numeric fields can hold null, unlike the primitive fields of Currency. Unboxing one
     * that holds null throws NullPointerException.
     */
    protected Long service_code;
    protected Long card_type;
    protected String cust_card_type;
    protected String source;
    protected Integer card_not_present;
    protected String card_holder_name;
    protected String entry_mode;
    protected String emv_aid;
    protected String emv_tvr;
    protected String emv_tsi;
    protected String cvm_type;
    protected String host_approval_code;
    protected String host_response_code;
    protected String host_response_text;
    protected Integer host_resp_iso_code;
    protected String host_reference_number;
    /**
     * A plain Long rather than a Currency, so it carries no decimal shift or currency code of its
     * own.
     */
    protected Long host_authorized_amt;
    protected String host_txn_id;
    protected String acq_spec_data;
    protected String host_batch_number;
    protected String demo_indicator;
    protected String term_id;
    /**
     * Filled from the nested error_info object. The flat error_info_code and error_info_text come
     * from their own keys, and the two forms are kept independently, with neither filling the
     * other.
     */
    protected ErrorInfo errorInfo;
    protected String error_info_code;
    protected String error_info_text;

    /**
     * Flat fields are set first, on every call. Nested objects follow, and each is replaced only
     * when its key is present, so a reused Resource can keep nested objects from an earlier read.
     */
    public void read(MappingFactory mf, Map data) throws Exception {
        setEvent_type(mf.getString(data, "event_type"));
        setTxn_type(mf.getString(data, "txn_type"));
        setStatus(mf.getString(data, "status"));
        setEcr_action(mf.getString(data, "ecr_action"));
        setPayment_type(mf.getString(data, "payment_type"));
        setCheck_number(mf.getString(data, "check_number"));
        setTransaction_date(mf.getString(data, "transaction_date"));
        setAccount_name(mf.getString(data, "account_name"));
        setRef_number(mf.getString(data, "ref_number"));
        setRef_num(mf.getString(data, "ref_num"));
        setInvoice(mf.getString(data, "invoice"));
        setCust_card_brand(mf.getString(data, "cust_card_brand"));
        setClient_txn_id(mf.getString(data, "client_txn_id"));
        setExp(mf.getString(data, "exp"));
        setPan(mf.getString(data, "pan"));
        setService_code(mf.getLong(data, "service_code"));
        setCard_type(mf.getLong(data, "card_type"));
        setCust_card_type(mf.getString(data, "cust_card_type"));
        setSource(mf.getString(data, "source"));
        setCard_not_present(mf.getInteger(data, "card_not_present"));
        setCard_holder_name(mf.getString(data, "card_holder_name"));
        setEntry_mode(mf.getString(data, "entry_mode"));
        setEmv_aid(mf.getString(data, "emv_aid"));
        setEmv_tvr(mf.getString(data, "emv_tvr"));
        setEmv_tsi(mf.getString(data, "emv_tsi"));
        setCvm_type(mf.getString(data, "cvm_type"));
        setHost_approval_code(mf.getString(data, "host_approval_code"));
        setHost_response_code(mf.getString(data, "host_response_code"));
        setHost_response_text(mf.getString(data, "host_response_text"));
        setHost_resp_iso_code(mf.getInteger(data, "host_resp_iso_code"));
        setHost_reference_number(mf.getString(data, "host_reference_number"));
        setHost_authorized_amt(mf.getLong(data, "host_authorized_amt"));
        setHost_txn_id(mf.getString(data, "host_txn_id"));
        setAcq_spec_data(mf.getString(data, "acq_spec_data"));
        setHost_batch_number(mf.getString(data, "host_batch_number"));
        setDemo_indicator(mf.getString(data, "demo_indicator"));
        setTerm_id(mf.getString(data, "term_id"));
        setError_info_code(mf.getString(data, "error_info_code"));
        setError_info_text(mf.getString(data, "error_info_text"));
        // A fresh map replaces any earlier amount. Each entry value must itself be a map, or the
        // cast throws ClassCastException. For example, an amount object with two entries yields
        // two Currency objects under the same two keys.
        if(data.get("amount") != null) {
            setAmount(new HashMap());
            for(Object m : ((Map)data.get("amount")).entrySet()) {
                Currency c = new Currency();
                Map.Entry me = (Map.Entry)m;
                c.read(mf, (Map)me.getValue());
                ((Map)getAmount()).put(me.getKey(), c);
            }
        }
        // Built only when the token key is present. Otherwise the current token is kept.
        if(data.get("token") != null) {
            Token t = new Token();
            t.read(mf, (Map)data.get("token"));
            setToken(t);
        }
        // Built only when the cashback_limit key is present. Otherwise the current value is kept.
        if(data.get("cashback_limit") != null) {
            Currency c = new Currency();
            c.read(mf, (Map)data.get("cashback_limit"));
            setCashback_limit(c);
        }
        if(data.get("error_info") != null) {
            ErrorInfo e = new ErrorInfo();
            e.read(mf, (Map)data.get("error_info"));
            setErrorInfo(e);
        }
    }

    /**
     * Flat fields are written first, then each nested object only when it is set, so an unset
     * nested object produces no key. The shallow flag is passed unchanged to every nested write.
     */
    public Map write(MappingFactory mf, boolean shallow) {
        Map m = new HashMap();
        mf.put(m, "event_type", getEvent_type());
        mf.put(m, "txn_type", getTxn_type());
        mf.put(m, "status", getStatus());
        mf.put(m, "ecr_action", getEcr_action());
        mf.put(m, "payment_type", getPayment_type());
        mf.put(m, "check_number", getCheck_number());
        mf.put(m, "transaction_date", getTransaction_date());
        mf.put(m, "account_name", getAccount_name());
        mf.put(m, "ref_number", getRef_number());
        mf.put(m, "ref_num", getRef_num());
        mf.put(m, "invoice", getInvoice());
        mf.put(m, "cust_card_brand", getCust_card_brand());
        mf.put(m, "client_txn_id", getClient_txn_id());
        mf.put(m, "exp", getExp());
        mf.put(m, "pan", getPan());
        mf.put(m, "service_code", getService_code());
        mf.put(m, "card_type", getCard_type());
        mf.put(m, "cust_card_type", getCust_card_type());
        mf.put(m, "source", getSource());
        mf.put(m, "card_not_present", getCard_not_present());
        mf.put(m, "card_holder_name", getCard_holder_name());
        mf.put(m, "entry_mode", getEntry_mode());
        mf.put(m, "emv_aid", getEmv_aid());
        mf.put(m, "emv_tvr", getEmv_tvr());
        mf.put(m, "emv_tsi", getEmv_tsi());
        mf.put(m, "cvm_type", getCvm_type());
        mf.put(m, "host_approval_code", getHost_approval_code());
        mf.put(m, "host_response_code", getHost_response_code());
        mf.put(m, "host_response_text", getHost_response_text());
        mf.put(m, "host_resp_iso_code", getHost_resp_iso_code());
        mf.put(m, "host_reference_number", getHost_reference_number());
        mf.put(m, "host_authorized_amt", getHost_authorized_amt());
        mf.put(m, "host_txn_id", getHost_txn_id());
        mf.put(m, "acq_spec_data", getAcq_spec_data());
        mf.put(m, "host_batch_number", getHost_batch_number());
        mf.put(m, "demo_indicator", getDemo_indicator());
        mf.put(m, "term_id", getTerm_id());
        mf.put(m, "error_info_code", getError_info_code());
        mf.put(m, "error_info_text", getError_info_text());
        if(getAmount() != null) {
            // The inner map is put into the result before it is filled. This works because the
            // same map reference is then populated in the loop.
            Map mc = new HashMap();
            m.put("amount", mc);
            for(Object im : getAmount().entrySet()) {
                Map.Entry me = (Map.Entry)im;
                // Entries are iterated as Object, so the value must be a Currency, or this cast
                // throws ClassCastException.
                mc.put(me.getKey(), ((Currency)me.getValue()).write(mf, shallow));
            }
        }
        if(getToken() != null) {
            m.put("token", getToken().write(mf, shallow));
        }
        if(getCashback_limit() != null) {
            m.put("cashback_limit", getCashback_limit().write(mf, shallow));
        }
        if(getErrorInfo() != null) {
            m.put("error_info", getErrorInfo().write(mf, shallow));
        }
        return m;
    }

    /**
     * @return the event_type
     */
    public String getEvent_type() {
        return event_type;
    }

    /**
     * @param event_type the event_type to set
     */
    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    /**
     * @return the txn_type
     */
    public String getTxn_type() {
        return txn_type;
    }

    /**
     * @param txn_type the txn_type to set
     */
    public void setTxn_type(String txn_type) {
        this.txn_type = txn_type;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the ecr_action
     */
    public String getEcr_action() {
        return ecr_action;
    }

    /**
     * @param ecr_action the ecr_action to set
     */
    public void setEcr_action(String ecr_action) {
        this.ecr_action = ecr_action;
    }

    /**
     * @return the payment_type
     */
    public String getPayment_type() {
        return payment_type;
    }

    /**
     * @param payment_type the payment_type to set
     */
    public void setPayment_type(String payment_type) {
        this.payment_type = payment_type;
    }

    /**
     * @return the check_number
     */
    public String getCheck_number() {
        return check_number;
    }

    /**
     * @param check_number the check_number to set
     */
    public void setCheck_number(String check_number) {
        this.check_number = check_number;
    }

    /**
     * @return the amount
     */
    public Map<String, Currency> getAmount() {
        return amount;
    }

    /**
     * @param amount the amount to set
     */
    public void setAmount(Map<String, Currency> amount) {
        this.amount = amount;
    }

    /**
     * @return the transaction_date
     */
    public String getTransaction_date() {
        return transaction_date;
    }

    /**
     * @param transaction_date the transaction_date to set
     */
    public void setTransaction_date(String transaction_date) {
        this.transaction_date = transaction_date;
    }

    /**
     * @return the account_name
     */
    public String getAccount_name() {
        return account_name;
    }

    /**
     * @param account_name the account_name to set
     */
    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    /**
     * @return the ref_number
     */
    public String getRef_number() {
        return ref_number;
    }

    /**
     * @param ref_number the ref_number to set
     */
    public void setRef_number(String ref_number) {
        this.ref_number = ref_number;
    }

    /**
     * @return the ref_num
     */
    public String getRef_num() {
        return ref_num;
    }

    /**
     * @param ref_num the ref_num to set
     */
    public void setRef_num(String ref_num) {
        this.ref_num = ref_num;
    }

    /**
     * @return the token
     */
    public Token getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(Token token) {
        this.token = token;
    }

    /**
     * @return the invoice
     */
    public String getInvoice() {
        return invoice;
    }

    /**
     * @param invoice the invoice to set
     */
    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    /**
     * @return the cust_card_brand
     */
    public String getCust_card_brand() {
        return cust_card_brand;
    }

    /**
     * @param cust_card_brand the cust_card_brand to set
     */
    public void setCust_card_brand(String cust_card_brand) {
        this.cust_card_brand = cust_card_brand;
    }

    /**
     * @return the cashback_limit
     */
    public Currency getCashback_limit() {
        return cashback_limit;
    }

    /**
     * @param cashback_limit the cashback_limit to set
     */
    public void setCashback_limit(Currency cashback_limit) {
        this.cashback_limit = cashback_limit;
    }

    /**
     * @return the client_txn_id
     */
    public String getClient_txn_id() {
        return client_txn_id;
    }

    /**
     * @param client_txn_id the client_txn_id to set
     */
    public void setClient_txn_id(String client_txn_id) {
        this.client_txn_id = client_txn_id;
    }

    /**
     * @return the exp
     */
    public String getExp() {
        return exp;
    }

    /**
     * @param exp the exp to set
     */
    public void setExp(String exp) {
        this.exp = exp;
    }

    /**
     * @return the pan
     */
    public String getPan() {
        return pan;
    }

    /**
     * @param pan the pan to set
     */
    public void setPan(String pan) {
        this.pan = pan;
    }

    /**
     * @return the service_code
     */
    public Long getService_code() {
        return service_code;
    }

    /**
     * @param service_code the service_code to set
     */
    public void setService_code(Long service_code) {
        this.service_code = service_code;
    }

    /**
     * @return the card_type
     */
    public Long getCard_type() {
        return card_type;
    }

    /**
     * @param card_type the card_type to set
     */
    public void setCard_type(Long card_type) {
        this.card_type = card_type;
    }

    /**
     * @return the cust_card_type
     */
    public String getCust_card_type() {
        return cust_card_type;
    }

    /**
     * @param cust_card_type the cust_card_type to set
     */
    public void setCust_card_type(String cust_card_type) {
        this.cust_card_type = cust_card_type;
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the card_not_present
     */
    public Integer getCard_not_present() {
        return card_not_present;
    }

    /**
     * @param card_not_present the card_not_present to set
     */
    public void setCard_not_present(Integer card_not_present) {
        this.card_not_present = card_not_present;
    }

    /**
     * @return the card_holder_name
     */
    public String getCard_holder_name() {
        return card_holder_name;
    }

    /**
     * @param card_holder_name the card_holder_name to set
     */
    public void setCard_holder_name(String card_holder_name) {
        this.card_holder_name = card_holder_name;
    }

    /**
     * @return the entry_mode
     */
    public String getEntry_mode() {
        return entry_mode;
    }

    /**
     * @param entry_mode the entry_mode to set
     */
    public void setEntry_mode(String entry_mode) {
        this.entry_mode = entry_mode;
    }

    /**
     * @return the emv_aid
     */
    public String getEmv_aid() {
        return emv_aid;
    }

    /**
     * @param emv_aid the emv_aid to set
     */
    public void setEmv_aid(String emv_aid) {
        this.emv_aid = emv_aid;
    }

    /**
     * @return the emv_tvr
     */
    public String getEmv_tvr() {
        return emv_tvr;
    }

    /**
     * @param emv_tvr the emv_tvr to set
     */
    public void setEmv_tvr(String emv_tvr) {
        this.emv_tvr = emv_tvr;
    }

    /**
     * @return the emv_tsi
     */
    public String getEmv_tsi() {
        return emv_tsi;
    }

    /**
     * @param emv_tsi the emv_tsi to set
     */
    public void setEmv_tsi(String emv_tsi) {
        this.emv_tsi = emv_tsi;
    }

    /**
     * @return the cvm_type
     */
    public String getCvm_type() {
        return cvm_type;
    }

    /**
     * @param cvm_type the cvm_type to set
     */
    public void setCvm_type(String cvm_type) {
        this.cvm_type = cvm_type;
    }

    /**
     * @return the host_approval_code
     */
    public String getHost_approval_code() {
        return host_approval_code;
    }

    /**
     * @param host_approval_code the host_approval_code to set
     */
    public void setHost_approval_code(String host_approval_code) {
        this.host_approval_code = host_approval_code;
    }

    /**
     * @return the host_response_code
     */
    public String getHost_response_code() {
        return host_response_code;
    }

    /**
     * @param host_response_code the host_response_code to set
     */
    public void setHost_response_code(String host_response_code) {
        this.host_response_code = host_response_code;
    }

    /**
     * @return the host_response_text
     */
    public String getHost_response_text() {
        return host_response_text;
    }

    /**
     * @param host_response_text the host_response_text to set
     */
    public void setHost_response_text(String host_response_text) {
        this.host_response_text = host_response_text;
    }

    /**
     * @return the host_resp_iso_code
     */
    public Integer getHost_resp_iso_code() {
        return host_resp_iso_code;
    }

    /**
     * @param host_resp_iso_code the host_resp_iso_code to set
     */
    public void setHost_resp_iso_code(Integer host_resp_iso_code) {
        this.host_resp_iso_code = host_resp_iso_code;
    }

    /**
     * @return the host_reference_number
     */
    public String getHost_reference_number() {
        return host_reference_number;
    }

    /**
     * @param host_reference_number the host_reference_number to set
     */
    public void setHost_reference_number(String host_reference_number) {
        this.host_reference_number = host_reference_number;
    }

    /**
     * @return the host_authorized_amt
     */
    public Long getHost_authorized_amt() {
        return host_authorized_amt;
    }

    /**
     * @param host_authorized_amt the host_authorized_amt to set
     */
    public void setHost_authorized_amt(Long host_authorized_amt) {
        this.host_authorized_amt = host_authorized_amt;
    }

    /**
     * @return the host_txn_id
     */
    public String getHost_txn_id() {
        return host_txn_id;
    }

    /**
     * @param host_txn_id the host_txn_id to set
     */
    public void setHost_txn_id(String host_txn_id) {
        this.host_txn_id = host_txn_id;
    }

    /**
     * @return the acq_spec_data
     */
    public String getAcq_spec_data() {
        return acq_spec_data;
    }

    /**
     * @param acq_spec_data the acq_spec_data to set
     */
    public void setAcq_spec_data(String acq_spec_data) {
        this.acq_spec_data = acq_spec_data;
    }

    /**
     * @return the host_batch_number
     */
    public String getHost_batch_number() {
        return host_batch_number;
    }

    /**
     * @param host_batch_number the host_batch_number to set
     */
    public void setHost_batch_number(String host_batch_number) {
        this.host_batch_number = host_batch_number;
    }

    /**
     * @return the demo_indicator
     */
    public String getDemo_indicator() {
        return demo_indicator;
    }

    /**
     * @param demo_indicator the demo_indicator to set
     */
    public void setDemo_indicator(String demo_indicator) {
        this.demo_indicator = demo_indicator;
    }

    /**
     * @return the term_id
     */
    public String getTerm_id() {
        return term_id;
    }

    /**
     * @param term_id the term_id to set
     */
    public void setTerm_id(String term_id) {
        this.term_id = term_id;
    }

    /**
     * @return the errorInfo
     */
    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /**
     * @param errorInfo the errorInfo to set
     */
    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * @return the error_info_code
     */
    public String getError_info_code() {
        return error_info_code;
    }

    /**
     * @param error_info_code the error_info_code to set
     */
    public void setError_info_code(String error_info_code) {
        this.error_info_code = error_info_code;
    }

    /**
     * @return the error_info_text
     */
    public String getError_info_text() {
        return error_info_text;
    }

    /**
     * @param error_info_text the error_info_text to set
     */
    public void setError_info_text(String error_info_text) {
        this.error_info_text = error_info_text;
    }


}
