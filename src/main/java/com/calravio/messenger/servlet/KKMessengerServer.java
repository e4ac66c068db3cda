package com.calravio.messenger.servlet;

import com.calravio.app.KKException;
import com.calravio.messenger.om.Entry;
import com.calravio.messenger.om.FromMessenger;
import com.calravio.messenger.om.InboundMessage;
import com.calravio.messenger.om.InboundPayload;
import com.calravio.messenger.om.Intent;
import com.calravio.messenger.om.LocalSearchQuery;
import com.calravio.messenger.om.Messaging;
import com.calravio.messenger.om.Postback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main entry point for handling HTTP requests from the messenger server.
 * <p>
 * Messages from Messenger start with a POST method which is managed by the "doPost(..)" method below.
 * <p>
 * The "GET" method below is only executed during subscription to the Messenger server.
 * <p>
 * We use a verify token for security in the GET method. The challenge is only returned when the
 * verify token sent in the request matches the configured one.
 */
public class KKMessengerServer extends KKMessengerIntentMgr {

    private static final long serialVersionUID = 1L;

    /**
     * Hides the parent's logger for code in this class only; inherited methods keep logging under
     * their own class name.
     */
    protected static Log log = LogFactory.getLog(KKMessengerServer.class);

    /**
     * Constructor. Does nothing.
     * 
     * @throws KKException
     */
    public KKMessengerServer() throws KKException {
        super();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * We handle the post requests made by the Messenger server to the CalraVio KKMessengerServer
     * 
     * @param request
     * @param response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        // Every failure is logged here and never rethrown, so no error status is ever sent from
        // this method.
        try {

            if (log.isDebugEnabled()) {
                log.debug("KKMessengerServer() got a request...");
            }

            /////////////////////////////////////////////////
            // Read the JSON string from the request
            /////////////////////////////////////////////////

            String jsonRequestString = new String();
            String line = null;
            try {
                BufferedReader reader = request.getReader();
                // Lines are joined without separators. Raw line breaks in JSON can only sit
                // between tokens, so parsing is unaffected.
                while ((line = reader.readLine()) != null)
                    jsonRequestString += line;
            } catch (Exception e) {
                log.error("Problem reading JSON request", e);
                // A read failure returns before any headers are set.
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("JSON Request:\n" + jsonRequestString);
            }

            ///////////////////////////////////////
            // Set the headers for the response
            ///////////////////////////////////////
            response.setHeader("Cache-Control", "private");
            response.setHeader("Pragma", "expires");
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            // The status is set to 200 before processing, so a later processing failure still
            // answers 200. No body is written here.
            response.setStatus(HttpServletResponse.SC_OK);

            ///////////////////////////////////////////////////////////////////////////////////
            // Deserialise the JSON string into an FromMessenger object and process the req
            ///////////////////////////////////////////////////////////////////////////////////
            processRequest(jsonRequestString);

        } catch (Exception e) {
            log.error("Problem processing message", e);
        }
    }

    /**
     * Deserialise and process an incoming JSON request from messenger
     * 
     * @param jsonRequestString
     * @throws Exception
     */
    public void processRequest(String jsonRequestString) throws Exception {
        FromMessenger req = null;
        try {
            // Parse failures are rethrown with the raw request text attached.
            req = gson.fromJson(jsonRequestString, FromMessenger.class);
        } catch (Exception e) {
            throw new KKException("Problem parsing JSON request from messenger :\n"
                    + jsonRequestString, e);
        }

        // Verify the request
        if ((req == null) || (req.getEntry() == null) || (req.getEntry().size() == 0)) {
            return;
        }

        for (Entry entry : req.getEntry()) {
            // Null entries and entries without messaging events are skipped.
            if (entry == null || entry.getMessaging() == null || entry.getMessaging().size() <= 0) {
                continue;
            }

            for (Messaging messaging : entry.getMessaging()) {
                // Events without a sender are skipped.
                if (messaging == null || messaging.getSender() == null) {
                    continue;
                }

                String senderId = messaging.getSender().getId();
                // A sender with a null ID throws and abandons every remaining event in the
                // request, including later entries. Events already handled stay handled.
                if (senderId == null) {
                    throw new KKException("Incoming message " + jsonRequestString + " had no senderId");
                }

                // A message takes precedence over a postback when both are present.
                if (messaging.getMessage() != null) {
                    manageMessage(senderId, messaging.getMessage());
                } else if (messaging.getPostback() != null) {
                    // A postback without a payload throws and likewise stops the rest of the
                    // request.
                    if (messaging.getPostback().getPayload() == null) {
                        throw new KKException("Incoming message " + jsonRequestString + " had no payload");
                    } else {
                        managePostback(senderId, messaging.getPostback());
                    }
                } else {
                    log.warn("Incoming message " + jsonRequestString + " had no message or postback");
                }
            }
        }

    }

    /**
     * Manage the scenario of a text message sent by a user in response to a prompt (but not a
     * button choice).
     * 
     * @param senderId
     * @param message
     * @throws Exception
     */
    protected void manageMessage(String senderId, InboundMessage message) throws Exception {

        log.debug("Called manageMessage()");

        // Both lists stay null when missing or empty.
        List<Intent> intentList = null;
        List<LocalSearchQuery> localSearchQueryList = null;
        if (message.getNlp() != null && message.getNlp().getEntities() != null) {
            if (message.getNlp().getEntities().getIntent() != null
                    && message.getNlp().getEntities().getIntent().size() > 0) {
                intentList = message.getNlp().getEntities().getIntent();
            }
            if (message.getNlp().getEntities().getLocalSearchQuery() != null
                    && message.getNlp().getEntities().getLocalSearchQuery().size() > 0) {
                // Will contain the search request of some kind
                localSearchQueryList = message.getNlp().getEntities().getLocalSearchQuery();
            }
        }

        String reqText = message.getText();

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // For debugging we write to the log the following, if set up correctly:
        // * The sender ID - i.e. who made the request
        // * The text of the request
        // * The postback of the quick reply, if any
        // * The request intents, if any
        // * The request entities, if any
        ////////////////////////////////////////////////////////////////////////////////////////////////
        if (log.isDebugEnabled()) {

            StringBuffer sb = new StringBuffer();

            sb.append("\n");
            sb.append("Request Sender Id : ").append(senderId).append("\n");
            sb.append("Request Text      : ").append(reqText).append("\n");

            if (message.getTags() != null) {
                sb.append("Source            : ").append(message.getTags().getSource()).append("\n");
            }

            // Log the postback of the incoming quick reply
            if (message.getQuickReply() != null && message.getQuickReply().getPayload() != null) {
                Postback postback = decodePostback(message.getQuickReply().getPayload());
                if (postback != null) {
                    sb.append("Postback          :").append("\n").append(postback.toString());
                }
            }

            // Log the contents of any intents
            if (intentList != null) {
                Iterator<Intent> iterator = intentList.iterator();
                while (iterator.hasNext()) {
                    Intent intent = iterator.next();
                    sb.append(intent.toString()).append("\n");
                }
            }

            // Log the contents of any local search queries
            if (localSearchQueryList != null) {
                Iterator<LocalSearchQuery> iterator = localSearchQueryList.iterator();
                while (iterator.hasNext()) {
                    LocalSearchQuery lsq = iterator.next();
                    sb.append(lsq.toString()).append("\n");
                }
            }

            log.debug(sb);
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////
        // End of the logging of debugging info
        ////////////////////////////////////////////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////////////////////////////////
        // Determine the action required for postbacks
        ///////////////////////////////////////////////////////////////////////////////////////
        if (message.getQuickReply() != null && message.getQuickReply().getPayload() != null) {
            // A recognised action ends handling here, and so does an unrecognised one after a
            // warning. Only a null action falls through to intent and search handling.
            Postback postback = decodePostback(message.getQuickReply().getPayload());

            if (postback.getAction() != null) {
                if (postback.getAction().equals(Postback.BUY)) {
                    // The buy button was selected
                    buy(senderId, postback.getId());
                    return;
                } else if (postback.getAction().equals(Postback.SELECT_OPTION)) {
                    // A product option was selected
                    optionSelected(senderId, postback);
                    return;
                } else if (postback.getAction().equals(Postback.SELECT_PRODUCTS)) {
                    // A product selection was made, passing on the request text
                    searchSelection(senderId, reqText, postback);
                    return;
                } else if (postback.getAction().equals(Postback.SELECT_CATEGORIES)) {
                    // A category was selected
                    categorySelection(senderId, postback);
                    return;
                } else {
                    log.warn("Do not recognise postback action - " + postback.getAction());
                    return;
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // At this point we have an incoming request that didn't have an action type
        ///////////////////////////////////////////////////////////////////////////////////////

        // Concatenate any valid search terms
        StringBuffer searchTerms = new StringBuffer();
        // Only queries above minConfidence are kept, joined by single spaces. Example with
        // minConfidence 0.5: "red" 0.8, "cheap" 0.2, "shoes" 0.95 give "red shoes".
        if (localSearchQueryList != null && localSearchQueryList.size() > 0) {
            Iterator<LocalSearchQuery> iterator = localSearchQueryList.iterator();
            while (iterator.hasNext()) {
                LocalSearchQuery lsq = iterator.next();
                if (lsq.getConfidence() > minConfidence) {
                    if (searchTerms.length() > 0) {
                        searchTerms.append(" ");
                    }
                    searchTerms.append(lsq.getValue());
                }
            }
        }

        // Check the intentList for confidence > minConfidence
        if (intentList != null && intentList.size() > 0) {
            // Picks the highest confidence; ties keep the earlier entry. Example: 0.4, 0.9, 0.9
            // picks the second. Only the chosen intent is tested against minConfidence, so if it
            // fails no other intent is tried.
            if (intentList.size() > 1) {
                // Pick the highest confidence
                Intent chosenIntent = intentList.get(0);
                double intentMaxConfidence = chosenIntent.getConfidence();
                Iterator<Intent> iterator = intentList.iterator();
                while (iterator.hasNext()) {
                    Intent intent = iterator.next();
                    if (intent.getConfidence() > intentMaxConfidence) {
                        chosenIntent = intent;
                        intentMaxConfidence = chosenIntent.getConfidence();
                    }
                }
                // The test is strictly greater than, so an intent exactly at minConfidence falls
                // through to search.
                if (chosenIntent.getConfidence() > minConfidence) {
                    manageAIIntent(senderId, chosenIntent, searchTerms.toString());
                    return;
                }
            } else {
                Intent intent = intentList.get(0);
                if (intent.getConfidence() > minConfidence) {
                    manageAIIntent(senderId, intent, searchTerms.toString());
                    return;
                }
            }
        }

        ///////////////////////////////////////////////////////////////////////////////////
        // Can't make much sense of the message as there is no action or intent
        ///////////////////////////////////////////////////////////////////////////////////

        // If we have some search terms we may be able to send something back
        if (searchTerms.length() > 0) {
            // Search terms from the NLP entities are preferred over the raw message text.
            int searchResults = manageAISearch(senderId, searchTerms.toString());
            if (searchResults == 0) {
                sendNoProdsFoundMessage(senderId, searchTerms.toString());
            }
            return;
        }

        // Start a search process on reqText
        int searchResults = startSearchProcess(senderId, reqText);
        if (searchResults == 0) {
            sendNoProdsFoundMessage(senderId, reqText);
        }

    }

    /**
     * Manages a postback request from a button template menu. This is a button press in response to
     * a button template menu item.
     * 
     * @param senderId
     * @param inboundPayload
     * @throws Exception
     */
    protected void managePostback(String senderId, InboundPayload inboundPayload) throws Exception {
        log.debug("Called managePostback()");

        // Button postbacks act only on BUY. Undecodable payloads, null actions and any other
        // action are ignored without a reply.
        String payload = inboundPayload.getPayload();
        String payloadTitle = inboundPayload.getTitle();
        Postback postback = decodePostback(payload);

        if (log.isDebugEnabled()) {

            StringBuffer sb = new StringBuffer();

            sb.append("Request Sender Id :").append(senderId).append("\n");
            sb.append("Payload           :").append(payload).append("\n");
            sb.append("Payload Title     :").append(payloadTitle).append("\n");
            if (postback != null) {
                sb.append("Postback          :").append("\n").append(postback.toString());
            }

            log.debug(sb);
        }

        if (postback == null || postback.getAction() == null) {
            return;
        }

        if (postback.getAction().equals(Postback.BUY)) {
            // The buy button was selected
            buy(senderId, postback.getId());
        }

    }

    /**
     * This is only executed during messenger subscription.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) {

        if (log.isDebugEnabled()) {
            log.debug("KKMessengerServer() received a GET request...");
        }

        if (log.isDebugEnabled()) {
            log.debug("KKMessengerServer() GET parameters...");

            StringBuffer sb = new StringBuffer();

            // Dumps every request parameter, one per line, for debugging the subscription
            // handshake.
            for (@SuppressWarnings("unchecked")
            Enumeration<String> en = request.getParameterNames(); en.hasMoreElements();) {
                String paramName = en.nextElement();
                String paramValue = request.getParameter(paramName);
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(paramName).append(" = ").append(paramValue);
            }

            log.debug(sb.toString());
        }

        // Subscription handshake: the challenge is echoed back only when the mode is "subscribe"
        // and the token equals verifyToken. Any other request gets 403 and a closed connection.
        String mode = request.getParameter("hub.mode");
        String challenge = request.getParameter("hub.challenge");
        String token = request.getParameter("hub.verify_token");

        // A null verifyToken never matches, since String.equals returns false for a null argument.
        if (mode != null && mode.equals("subscribe") && challenge != null && token != null
                && token.equals(verifyToken)) {
            try {
                PrintWriter out = response.getWriter();
                // The body is exactly the challenge text, with nothing added.
                out.write(challenge);
            } catch (IOException e) {
                log.error("Problem returning challenge from KKMessenger server", e);
            }
        } else {
            log.debug("Sending 403 response back from challenge");
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.setHeader("Connection", "close");
        }

    }

}
