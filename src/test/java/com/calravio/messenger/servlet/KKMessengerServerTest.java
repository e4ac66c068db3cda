/*
 * Exercises the Messenger webhook servlet end to end. A class-level setup starts a local Send API
 * stub on a free port, reads the init parameters from web.xml and points sendApiUrl at that stub.
 * Each test then builds a fresh server from those parameters and feeds it webhook JSON through
 * processRequest or doPost. It then checks the bodies the stub received: recipient, texts, quick
 * reply or element titles, postback payloads and checkout URLs. The stub's shared body list is
 * cleared before each test and each send, so only the current answers are inspected.
 */
package com.calravio.messenger.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calravio.app.KKException;
import com.calravio.messenger.om.Postback;
import com.calravio.messenger.om.ProductOption;
import com.calravio.stubs.SendApiStub;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drives KKMessengerServer with the init params of web.xml, on the engine stand-in's catalog, and
 * checks what it posts to the Send API stand-in.
 */
public class KKMessengerServerTest {

    private static final ResourceBundle messages = ResourceBundle.getBundle("Messages");

    private static final Gson gson = new Gson();

    private static SendApiStub sendApi;

    private static Map<String, String> params = new HashMap<String, String>();

    private KKMessengerServer server;

    @BeforeClass
    public static void startSendApi() throws Exception {
        // Port 0 lets the stub pick a free port; getPort then gives the port actually used when
        // building sendApiUrl.
        sendApi = SendApiStub.start(0);
        // Reading web.xml keeps the tests on the same init parameters the deployed servlet gets,
        // so values such as minConfidence, maxQuickReplyButtons, checkoutUrl and engineClass are
        // not repeated here.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("init-param");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element param = (Element) nodes.item(i);
            // Each init-param must hold a param-name and a param-value; item(0) of a missing tag
            // is null and would throw here.
            params.put(param.getElementsByTagName("param-name").item(0).getTextContent(),
                    param.getElementsByTagName("param-value").item(0).getTextContent());
        }
        // Set after the loop so it replaces any configured URL and the server posts to the local
        // stub instead of the real Send API.
        params.put("sendApiUrl", "http://localhost:" + sendApi.getPort() + "/v2.6/me/messages");
    }

    @AfterClass
    public static void stopSendApi() {
        sendApi.stop();
    }

    @Before
    public void initServer() throws Exception {
        ServletConfig config = mock(ServletConfig.class);
        // The mock answers every getInitParameter call from the map, so a parameter absent from
        // web.xml yields null.
        when(config.getInitParameter(anyString())).thenAnswer(inv -> params.get(inv.getArgument(0)));
        // A new server per test runs init each time, rebuilding the engine and category map, so no
        // state from an earlier test carries over.
        server = new KKMessengerServer();
        server.init(config);
        // Clearing after init leaves an empty list for tests that read getBodies directly, such as
        // the doPost and batch tests.
        sendApi.getBodies().clear();
    }

    /** Sends a messaging event from user 42, and returns the messages posted in answer */
    private List<JsonObject> send(String event) throws Exception {
        sendApi.getBodies().clear();
        // Wraps the event in a webhook body with one entry and one event from sender 42, so every
        // reply checked below must be addressed to 42.
        server.processRequest("{\"object\":\"page\",\"entry\":[{\"id\":\"1\",\"time\":1,\"messaging\":"
                + "[{\"sender\":{\"id\":\"42\"},\"recipient\":{\"id\":\"1\"}," + event + "}]}]}");
        List<JsonObject> replies = new ArrayList<JsonObject>();
        for (String body : sendApi.getBodies()) {
            JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
            // A reply sent to any other recipient fails the test at once.
            assertEquals("42", reply.getAsJsonObject("recipient").get("id").getAsString());
            // Only the message part is kept; callers index the list in the order the stub received
            // the posts.
            replies.add(reply.getAsJsonObject("message"));
        }
        return replies;
    }

    /**
     * The text is inserted unescaped, so it must contain no quotes or backslashes.
     */
    private static String text(String text) {
        return "\"message\":{\"text\":\"" + text + "\"}";
    }

    /**
     * Builds a message event with one NLP intent at the given confidence. When query is non-null,
     * it also adds a local_search_query entity at a fixed 0.93 confidence; for example, nlp("new
     * jackets", "latest", 0.95, "jackets") carries intent latest and query jackets.
     */
    private static String nlp(String text, String intent, double confidence, String query) {
        return "\"message\":{\"text\":\"" + text + "\",\"nlp\":{\"entities\":{\"intent\":[{\"value\":\""
                + intent + "\",\"confidence\":" + confidence + "}]"
                + (query == null ? "" : ",\"local_search_query\":[{\"value\":\"" + query
                        + "\",\"confidence\":0.93}]") + "}}}";
    }

    /**
     * The tests pass -1 for ids they leave unset; an empty opts array leaves optionList null
     * rather than an empty list.
     */
    private static String quickReply(String action, int id, int id1, int id2, ProductOption... opts) {
        Postback pb = new Postback();
        pb.setAction(action);
        pb.setId(id);
        pb.setId1(id1);
        pb.setId2(id2);
        pb.setOptionList(opts.length == 0 ? null : Arrays.asList(opts));
        // The postback is serialised twice: the inner toJson gives the payload string, and the
        // outer one turns it into an escaped JSON string literal, the form in which a quick reply
        // payload arrives.
        return "\"message\":{\"text\":\"x\",\"quick_reply\":{\"payload\":"
                + gson.toJson(gson.toJson(pb)) + "}}";
    }

    /** The titles of the quick replies or of the generic template elements */
    private static List<String> titles(JsonObject message) {
        List<String> titles = new ArrayList<String>();
        // Titles come from quick replies or template elements alike, in the order they were sent.
        for (JsonElement item : items(message)) {
            titles.add(item.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    private static List<JsonElement> items(JsonObject message) {
        List<JsonElement> items = new ArrayList<JsonElement>();
        // A message is expected to carry either quick replies or a template attachment; a message
        // with neither fails on the attachment path.
        if (message.has("quick_replies")) {
            message.getAsJsonArray("quick_replies").forEach(items::add);
        } else {
            message.getAsJsonObject("attachment").getAsJsonObject("payload")
                    .getAsJsonArray("elements").forEach(items::add);
        }
        return items;
    }

    /** The postback of the n-th quick reply, or of the Buy button of the n-th element */
    private static Postback postback(JsonObject message, int n) {
        JsonObject item = items(message).get(n).getAsJsonObject();
        // A template element holds its postback in its first button, the Buy button, while a quick
        // reply holds it directly.
        if (item.has("buttons")) {
            item = item.getAsJsonArray("buttons").get(0).getAsJsonObject();
        }
        // The payload is itself a JSON string, so it is parsed a second time into a Postback.
        return gson.fromJson(item.get("payload").getAsString(), Postback.class);
    }

    private static String checkoutUrl(JsonObject message) {
        JsonObject payload = message.getAsJsonObject("attachment").getAsJsonObject("payload");
        // Checkout must arrive as a button template, not a generic one.
        assertEquals("button", payload.get("template_type").getAsString());
        return payload.getAsJsonArray("buttons").get(0).getAsJsonObject().get("url").getAsString();
    }

    @Test
    public void subscriptionAnswersTheChallengeOnlyForTheToken() throws Exception {
        // Runs the handshake twice, once with the configured token and once with a wrong one, on
        // fresh mocks each time so the verify counts don't mix.
        for (String token : new String[] { params.get("verifyToken"), "wrong" }) {
            HttpServletRequest request = mock(HttpServletRequest.class);
            HttpServletResponse response = mock(HttpServletResponse.class);
            StringWriter out = new StringWriter();
            when(request.getParameter("hub.mode")).thenReturn("subscribe");
            when(request.getParameter("hub.verify_token")).thenReturn(token);
            when(request.getParameter("hub.challenge")).thenReturn("c123");
            when(response.getWriter()).thenReturn(new PrintWriter(out, true));
            server.doGet(request, response);
            if (token.equals("wrong")) {
                verify(response).setStatus(HttpServletResponse.SC_FORBIDDEN);
                // A wrong token must get 403 and an empty body, so the challenge is not echoed.
                assertEquals("", out.toString());
            } else {
                verify(response, never()).setStatus(HttpServletResponse.SC_FORBIDDEN);
                assertEquals("c123", out.toString());
            }
        }
    }

    @Test
    public void saleSendsSpecialsOfSuggestedCategoryElseAllSpecials() throws Exception {
        // With a query, only specials of the suggested category are expected: one element, whose
        // Buy postback carries product id 1.
        List<JsonObject> replies = send(nlp("any shoes on sale", "sale", 0.97, "shoes"));
        assertEquals(1, replies.size());
        assertEquals(Arrays.asList("Leather Shoes"), titles(replies.get(0)));
        assertEquals(Postback.BUY, postback(replies.get(0), 0).getAction());
        assertEquals(1, postback(replies.get(0), 0).getId());

        // When the suggested category has no specials, two replies are expected: a text saying so,
        // then all specials.
        replies = send(nlp("any bags on sale", "sale", 0.97, "bags"));
        assertEquals(messages.getString("no.requested.products.found.on.sale"),
                replies.get(0).get("text").getAsString());
        assertEquals(Arrays.asList("Leather Shoes", "Leather Jacket", "Linen Shirt"), titles(replies.get(1)));
    }

    @Test
    public void categoriesIntentSendsTopCategories() throws Exception {
        // The top categories are expected in the order of the tree loaded at init.
        JsonObject reply = send(nlp("what do you sell", "categories", 0.95, null)).get(0);
        assertEquals(messages.getString("we.sell"), reply.get("text").getAsString());
        assertEquals(Arrays.asList("Clothing", "Shoes", "Bags"), titles(reply));
        // The second quick reply must carry SELECT_CATEGORIES with its category id in id2, here 4.
        assertEquals(Postback.SELECT_CATEGORIES, postback(reply, 1).getAction());
        assertEquals(4, postback(reply, 1).getId2());
    }

    @Test
    public void latestIntentSendsNewestOfSuggestedCategory() throws Exception {
        JsonObject reply = send(nlp("new jackets", "latest", 0.95, "jackets")).get(0);
        assertEquals(Arrays.asList("Leather Jacket", "Denim Jacket"), titles(reply));
    }

    @Test
    public void searchSendsSuggestionsElseProducts() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Goes through doPost with a body that has no object field, covering the request-reader
        // path and not only processRequest.
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader(
                "{\"entry\":[{\"messaging\":[{\"sender\":{\"id\":\"42\"}," + text("leather jacket") + "}]}]}")));
        server.doPost(request, mock(HttpServletResponse.class));
        JsonObject reply = JsonParser.parseString(sendApi.getBodies().get(0)).getAsJsonObject()
                .getAsJsonObject("message");
        assertEquals(Arrays.asList("Leather Jacket"), titles(reply));
        // A suggestion match answers with SELECT_PRODUCTS quick replies whose id is the product
        // id, here 3.
        assertEquals(Postback.SELECT_PRODUCTS, postback(reply, 0).getAction());
        assertEquals(3, postback(reply, 0).getId());

        // Found in a description only: no suggestion, so the product search answers
        reply = send(text("waterproof")).get(0);
        assertEquals(Arrays.asList("Travel Bag"), titles(reply));
    }

    @Test
    public void batchedEntriesAndEventsAreEachAnswered() throws Exception {
        // Two entries, the first holding two events: one post per event is expected, in the order
        // 42, 43, 44.
        server.processRequest("{\"entry\":[{\"messaging\":[{\"sender\":{\"id\":\"42\"}," + text("leather jacket")
                + "},{\"sender\":{\"id\":\"43\"}," + text("waterproof") + "}]},"
                + "{\"messaging\":[{\"sender\":{\"id\":\"44\"}," + text("leather jacket") + "}]}]}");
        List<String> recipients = new ArrayList<String>();
        for (String body : sendApi.getBodies()) {
            recipients.add(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("recipient")
                    .get("id").getAsString());
        }
        assertEquals(Arrays.asList("42", "43", "44"), recipients);
    }

    @Test
    public void suggestedSearchPerWordKeepsItemsMatchingTwoWordsWhateverTheCase() throws Exception {
        // Mixed-case input is expected to match regardless of case, keeping the items that match
        // two of the words.
        JsonObject reply = send(text("Red LEATHER shoes")).get(0);
        assertEquals(Arrays.asList("Red Canvas Shoes", "Leather Shoes"), titles(reply));
    }

    @Test
    public void intentsBelowMinConfidenceFallBackToSearchingTheText() throws Exception {
        // The confidence of 0.5 is meant to fall below minConfidence, so the sale intent is
        // ignored and the text itself is searched.
        JsonObject reply = send(nlp("leather jacket", "sale", 0.5, null)).get(0);
        assertEquals(Arrays.asList("Leather Jacket"), titles(reply));
    }

    @Test
    public void nothingFoundSendsTextNamingWhatWasTyped() throws Exception {
        List<JsonObject> replies = send(text("zzz nothing"));
        assertEquals(1, replies.size());
        assertTrue(replies.get(0).get("text").getAsString().contains("zzz nothing"));
    }

    @Test
    public void otherIntentSendsItsMessageOrNothing() throws Exception {
        JsonObject reply = send(nlp("hi", "greetings", 0.95, null)).get(0);
        assertEquals(messages.getString("intent.greetings"), reply.get("text").getAsString());
        // An intent with no message key must produce no post at all.
        assertEquals(0, send(nlp("hi", "unknown", 0.95, null)).size());
    }

    @Test
    public void buyAsksForTheFirstOptionElseSendsCheckout() throws Exception {
        // A Buy postback for product 1 is expected to list the values of its first option. Each
        // reply carries SELECT_OPTION with the chosen value in optionList, and the second reply
        // carries value id 2.
        JsonObject reply = send("\"postback\":{\"title\":\"Buy\",\"payload\":\"{\\\"action\\\":\\\"Buy\\\",\\\"id\\\":1}\"}").get(0);
        assertEquals(Arrays.asList("41", "42", "43"), titles(reply));
        Postback pb = postback(reply, 1);
        assertEquals(Postback.SELECT_OPTION, pb.getAction());
        assertEquals(1, pb.getId());
        assertEquals(2, pb.getOptionList().get(0).getOptionValueId());

        // One option with a single value is still asked for
        assertEquals(Arrays.asList("M"), titles(send(quickReply(Postback.BUY, 3, -1, -1)).get(0)));

        // Product 2 needs no option, so checkout is sent at once with quantity 1 and no opt
        // parameters.
        String url = checkoutUrl(send(quickReply(Postback.BUY, 2, -1, -1)).get(0));
        assertEquals(params.get("checkoutUrl") + "?prodId=2&quantity=1", url);
    }

    @Test
    public void optionChosenAsksForTheNextOptionElseSendsCheckout() throws Exception {
        // With one option already chosen, the next option's values are asked for, and each
        // postback carries both choices, hence size 2.
        JsonObject reply = send(quickReply(Postback.SELECT_OPTION, 1, -1, -1, new ProductOption(1, 2))).get(0);
        assertEquals(Arrays.asList("Brown", "Black"), titles(reply));
        assertEquals(2, postback(reply, 1).getOptionList().size());

        String url = checkoutUrl(send(quickReply(Postback.SELECT_OPTION, 1, -1, -1,
                new ProductOption(1, 2), new ProductOption(2, 5))).get(0));
        // Each chosen option becomes opt=optionId-valueId, in the order the options were given.
        assertEquals(params.get("checkoutUrl") + "?prodId=1&quantity=1&opt=1-2&opt=2-5", url);
    }

    @Test
    public void searchResultChosenSendsTheProductOrTheManufacturersProducts() throws Exception {
        // Setting id to 3 picks that single product; id -1 with id1 set to 2 picks a list of
        // products through id1 instead.
        assertEquals(Arrays.asList("Leather Jacket"),
                titles(send(quickReply(Postback.SELECT_PRODUCTS, 3, -1, -1)).get(0)));
        assertEquals(Arrays.asList("Red Canvas Shoes", "Linen Shirt", "Travel Bag"),
                titles(send(quickReply(Postback.SELECT_PRODUCTS, -1, 2, -1)).get(0)));
    }

    @Test
    public void categoryChosenSendsSubcategoriesElseItsProducts() throws Exception {
        // Category 1 has subcategories, so quick replies list them with their ids in id2; category
        // 4 has none, so its products are sent.
        JsonObject reply = send(quickReply(Postback.SELECT_CATEGORIES, -1, -1, 1)).get(0);
        assertEquals(Arrays.asList("Shirts", "Jackets"), titles(reply));
        assertEquals(3, postback(reply, 1).getId2());

        reply = send(quickReply(Postback.SELECT_CATEGORIES, -1, -1, 4)).get(0);
        assertEquals(Arrays.asList("Leather Shoes", "Red Canvas Shoes"), titles(reply));
    }

    @Test(expected = KKException.class)
    public void unparsableWebhookJsonRaisesKKException() throws Exception {
        // Truncated JSON must surface as KKException rather than as a Gson exception.
        server.processRequest("{\"entry\":[");
    }
}
