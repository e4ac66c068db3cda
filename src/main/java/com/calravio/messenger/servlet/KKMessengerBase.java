package com.calravio.messenger.servlet;

import com.calravio.app.DataDescriptor;
import com.calravio.app.FetchProductOptions;
import com.calravio.appif.BasketIf;
import com.calravio.appif.CategoryIf;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.KKEngIf;
import com.calravio.appif.OptionIf;
import com.calravio.appif.ProductIf;
import com.calravio.messenger.om.Attachment;
import com.calravio.messenger.om.Button;
import com.calravio.messenger.om.Element;
import com.calravio.messenger.om.ErrorResponse;
import com.calravio.messenger.om.OutboundMessage;
import com.calravio.messenger.om.OutboundPayload;
import com.calravio.messenger.om.Postback;
import com.calravio.messenger.om.QuickReply;
import com.calravio.messenger.om.ToMessenger;
import com.calravio.messenger.om.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the configuration, the engine and the category tree of the Messenger bot, and builds and
 * posts the messages sent to the Messenger Send API.
 */
public class KKMessengerBase extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected static Log log = LogFactory.getLog(KKMessengerBase.class);

    /** The most elements that one generic template holds */
    private static final int MAX_TEMPLATE_ELEMENTS = 10;

    /** Messenger cuts quick reply titles at this length */
    private static final int MAX_TITLE_LENGTH = 20;

    /**
     * Loaded once when the class loads. A missing Messages bundle makes class initialisation fail,
     * so the servlet never starts.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("Messages");

    protected KKEngIf eng;

    protected Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /** The top level categories */
    protected CategoryIf[] categories;

    /** Every category of the tree, by id */
    protected HashMap<Integer, CategoryIf> categoryMap = new HashMap<Integer, CategoryIf>();

    /** The language of the engine calls; -1 is the engine default */
    protected int languageId = -1;

    protected String languageCode;

    protected String catalogId;

    protected int maxQuickReplyButtons;

    protected double minConfidence;

    protected String verifyToken;

    private String sendApiUrl;

    private String pageAccessToken;

    private String checkoutUrl;

    /**
     * Reads the init parameters, creates the engine and loads the category tree
     * 
     * @param config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        verifyToken = config.getInitParameter("verifyToken");
        sendApiUrl = config.getInitParameter("sendApiUrl");
        pageAccessToken = config.getInitParameter("pageAccessToken");
        checkoutUrl = config.getInitParameter("checkoutUrl");
        // Required: a missing parameter makes parseDouble throw, and init fails.
        minConfidence = Double.parseDouble(config.getInitParameter("minConfidence"));
        // Required: a missing parameter makes parseInt throw a NumberFormatException.
        maxQuickReplyButtons = Integer.parseInt(config.getInitParameter("maxQuickReplyButtons"));
        languageCode = config.getInitParameter("languageCode");
        catalogId = config.getInitParameter("catalogId");
        // Optional: when it is absent, languageId keeps -1.
        if (config.getInitParameter("languageId") != null) {
            languageId = Integer.parseInt(config.getInitParameter("languageId"));
        }

        try {
            // engineClass must name a KKEngIf with an accessible no-argument constructor. Any
            // failure, including a bad cast or a missing parameter, becomes a ServletException.
            eng = (KKEngIf) Class.forName(config.getInitParameter("engineClass"))
                    .getDeclaredConstructor().newInstance();
            categories = eng.getCategoryTree(languageId);
        } catch (Exception e) {
            throw new ServletException("Problem creating the engine", e);
        }
        // Runs after categories is set; a null tree leaves the map empty.
        addToCategoryMap(categories);

        if (log.isDebugEnabled()) {
            log.debug("KKMessengerServer initialised with " + categoryMap.size() + " categories");
        }
    }

    /**
     * Walks the tree depth-first, so subcategories are reachable by id. A later category with the
     * same id replaces an earlier one.
     */
    private void addToCategoryMap(CategoryIf[] cats) {
        if (cats != null) {
            for (CategoryIf cat : cats) {
                categoryMap.put(cat.getId(), cat);
                addToCategoryMap(cat.getChildren());
            }
        }
    }

    /**
     * @param key
     * @return the message of Messages.properties
     */
    protected String getMsg(String key) {
        // Throws MissingResourceException when the key is absent.
        return messages.getString(key);
    }

    /**
     * @param key
     * @param arg
     * @return the message of Messages.properties with {0} filled in
     */
    protected String getMsg(String key, Object arg) {
        // MessageFormat treats single quotes as quoting, so a literal apostrophe in the message
        // must be written ''. A numeric argument is formatted in the default locale.
        return MessageFormat.format(messages.getString(key), arg);
    }

    /**
     * @param key
     * @param def
     * @return the message of Messages.properties, or def when it has no such key
     */
    protected String getMsgWithDefault(String key, String def) {
        return messages.containsKey(key) ? messages.getString(key) : def;
    }

    /**
     * @param senderId
     * @param text
     * @return the JSON of a text message
     */
    protected String getTextSendMsg(String senderId, String text) {
        // A null quick reply list is not written, so this sends plain text.
        return getQuickReplySendMsg(senderId, text, null);
    }

    /**
     * @param senderId
     * @param text
     * @param qrList
     * @return the JSON of a text message with quick replies
     */
    protected String getQuickReplySendMsg(String senderId, String text, List<QuickReply> qrList) {
        OutboundMessage message = new OutboundMessage();
        message.setText(text);
        message.setQuickReplies(qrList);
        return getSendMsg(senderId, message);
    }

    /**
     * @param senderId
     * @param text
     * @param cats
     * @param action
     * @return the JSON of a text message with a quick reply for each category, whose postback
     *         carries the action and the category id in id2
     */
    protected String getQuickReplySendMsgForCategories(String senderId, String text,
            CategoryIf[] cats, String action) {
        List<QuickReply> qrList = new ArrayList<QuickReply>();
        // Capped by both the category count and maxQuickReplyButtons; extra categories are
        // dropped.
        for (int i = 0; i < cats.length && i < maxQuickReplyButtons; i++) {
            QuickReply qr = new QuickReply();
            qr.setContentType("text");
            // The category name is cut to fit a quick reply title.
            qr.setTitle(processTermResult(cats[i].getName()));
            Postback pb = new Postback();
            pb.setAction(action);
            // Only id2 is set; the category id travels back in it when the reply is pressed.
            pb.setId2(cats[i].getId());
            qr.setPayload(encodePostback(pb));
            qrList.add(qr);
        }
        return getQuickReplySendMsg(senderId, text, qrList);
    }

    /**
     * @param senderId
     * @param prods
     * @return the JSON of a generic template with an element and a Buy button for each product
     */
    protected String getGenericTemplateSendMsg(String senderId, ProductIf[] prods) {
        List<Element> elements = new ArrayList<Element>();
        // At most MAX_TEMPLATE_ELEMENTS products are sent; the rest are dropped.
        for (int i = 0; i < prods.length && i < MAX_TEMPLATE_ELEMENTS; i++) {
            Postback pb = new Postback();
            pb.setAction(Postback.BUY);
            pb.setId(prods[i].getId());
            Button button = new Button();
            button.setType("postback");
            button.setTitle(getMsg("button.buy"));
            button.setPayload(encodePostback(pb));
            Element element = new Element();
            element.setTitle(prods[i].getName());
            // A non-null special price is shown instead of the regular price, filled into {0} of
            // its message.
            element.setSubtitle((prods[i].getSpecialPrice() == null) ? getMsg("price",
                    prods[i].getPrice()) : getMsg("special.price", prods[i].getSpecialPrice()));
            element.setButtons(Collections.singletonList(button));
            elements.add(element);
        }
        OutboundPayload payload = new OutboundPayload();
        payload.setTemplateType("generic");
        payload.setElements(elements);
        return getTemplateSendMsg(senderId, payload);
    }

    /**
     * @param senderId
     * @param basket
     * @return the JSON of a button template whose button opens the checkout page for the basket
     */
    protected String getCheckoutButtonSendMsg(String senderId, BasketIf basket) {
        // checkoutUrl must be set and must hold no query, since "?" is appended. Example:
        // checkoutUrl?prodId=1&quantity=1&opt=1-2&opt=2-5.
        StringBuilder url = new StringBuilder(checkoutUrl);
        url.append("?prodId=").append(basket.getProductId());
        url.append("&quantity=").append(basket.getQuantity());
        if (basket.getOpts() != null) {
            for (OptionIf opt : basket.getOpts()) {
                // One opt per option, written as option id-value id, in basket order.
                url.append("&opt=").append(opt.getId()).append('-').append(opt.getValueId());
            }
        }
        Button button = new Button();
        button.setType("web_url");
        button.setTitle(getMsg("button.checkout"));
        button.setUrl(url.toString());
        OutboundPayload payload = new OutboundPayload();
        payload.setTemplateType("button");
        payload.setText(getMsg("checkout.text"));
        payload.setButtons(Collections.singletonList(button));
        return getTemplateSendMsg(senderId, payload);
    }

    private String getTemplateSendMsg(String senderId, OutboundPayload payload) {
        Attachment attachment = new Attachment();
        attachment.setType("template");
        attachment.setPayload(payload);
        OutboundMessage message = new OutboundMessage();
        message.setAttachment(attachment);
        return getSendMsg(senderId, message);
    }

    /**
     * The reply is addressed to the user who sent the event.
     */
    private String getSendMsg(String senderId, OutboundMessage message) {
        User recipient = new User();
        recipient.setId(senderId);
        ToMessenger toMessenger = new ToMessenger();
        toMessenger.setRecipient(recipient);
        toMessenger.setMessage(message);
        return gson.toJson(toMessenger);
    }

    /**
     * POSTs the JSON to the Messenger Send API, and logs the error that it answers with, if any
     * 
     * @param json
     * @throws IOException
     */
    protected void postData(String json) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("Sending to messenger:\n" + json);
        }

        // The page token goes in the query string. It is URL-encoded so characters such as + or &
        // in it survive.
        HttpURLConnection conn = (HttpURLConnection) new URL(sendApiUrl + "?access_token="
                + URLEncoder.encode(pageAccessToken, "UTF-8")).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // Needed before getOutputStream, or HttpURLConnection will not send a request body.
        conn.setDoOutput(true);
        // Closing the stream finishes the body before getResponseCode sends the request and reads
        // the answer.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }

        int status = conn.getResponseCode();
        // For 4xx and 5xx, getInputStream throws an IOException, so the error stream is read
        // instead. getErrorStream may return null.
        InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            log.error("Messenger answered " + status + " with no body");
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            if (status >= 400) {
                // The Send API error body is read as an object whose error holds a message and a
                // code.
                ErrorResponse errorResponse = gson.fromJson(reader, ErrorResponse.class);
                log.error("Messenger answered " + status + ": "
                        + errorResponse.getError().getMessage() + " (code "
                        + errorResponse.getError().getCode() + ")");
            } else if (log.isDebugEnabled()) {
                log.debug("Messenger answered " + status);
            }
        }
    }

    /**
     * Sends the message saying that no products were found for the search terms
     * 
     * @param senderId
     * @param searchTerms
     * @throws IOException
     */
    protected void sendNoProdsFoundMessage(String senderId, String searchTerms) throws IOException {
        // The search terms fill {0} of the message.
        postData(getTextSendMsg(senderId, getMsg("no.products.found.for", searchTerms)));
    }

    /**
     * @param postback
     * @return the postback as JSON, for the payload of a button or quick reply
     */
    protected String encodePostback(Postback postback) {
        // The result is stored in a string field, so in the sent JSON it is a JSON object escaped
        // inside a string.
        return gson.toJson(postback);
    }

    /**
     * @param payload
     * @return the postback held by the payload, or null when the payload is not a postback
     */
    protected Postback decodePostback(String payload) {
        try {
            // A null payload gives null. Text that is not a JSON object throws
            // JsonSyntaxException, a JsonParseException, and also gives null.
            return gson.fromJson(payload, Postback.class);
        } catch (JsonParseException e) {
            log.warn("Payload is not a postback : " + payload);
            return null;
        }
    }

    /**
     * @param rawText
     * @return the suggested search text, cut to fit a quick reply title
     */
    protected String processTermResult(String rawText) {
        // Example: a 25-character name becomes its first 17 characters plus "...", 20 in all.
        // Names of 20 characters or fewer pass unchanged.
        if (rawText.length() <= MAX_TITLE_LENGTH) {
            return rawText;
        }
        return rawText.substring(0, MAX_TITLE_LENGTH - 3) + "...";
    }

    /**
     * @return a new data descriptor, limited to the elements that one generic template holds
     */
    protected DataDescriptorIf getDataDescriptor() {
        DataDescriptorIf dd = new DataDescriptor();
        // Uses the same limit as the generic template, so no fetched product is dropped from it.
        dd.setLimit(MAX_TEMPLATE_ELEMENTS);
        return dd;
    }

    /**
     * @return a new fetch product options object
     */
    protected FetchProductOptionsIf getFetchProductOptions() {
        return new FetchProductOptions();
    }

}
