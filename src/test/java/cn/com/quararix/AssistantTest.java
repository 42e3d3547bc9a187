/*
 * Exercises the AI assistant's text commands against the local server. Each test logs in as the
 * demo user, sends requests through the AIUtility singleton and waits for the report screen or the
 * main panel to react. openReportBehindTheLicence is the shared setup for the first two tests. It
 * checks that the server left the assistant unavailable with its chat address built from the
 * server base URL, then opens the KPI Board report and stores it in report. lastUrl and find read
 * back what the WebView loaded and what text the screen shows, so the tests can wait on replies
 * that arrive later.
 */
package cn.com.quararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.quararix.core.AIUtility;
import cn.com.quararix.core.Config;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The AI assistant. The server refuses the AI licence, so the panel stays hidden; the tries begin
 * behind that check, with what connect read from the server.
 */
public class AssistantTest extends AppTestBase {
	/**
	 * The report screen opened by openReportBehindTheLicence; lastUrl and the first two tests read
	 * it, so the setup must run before them.
	 */
	private WebViewActivity report;

	private void openReportBehindTheLicence() throws Exception {
		loginDemo();
		AIUtility ai = AIUtility.getInstance();
		assertFalse(ai.available);
		// Even with the licence refused, the chat URL is set from the server base, and the
		// requests below are recorded by the server.
		assertEquals(server.getBaseUrl() + "/ai/chat", ai.chaturl);
		report = start(WebViewActivity.class, new Intent(app, WebViewActivity.class).putExtra("id", "kpiBoard").putExtra("alias", "KPI Board"));
		// With the assistant unavailable, the report hides its speech controls, so the tries below
		// call the singleton directly instead of going through that panel.
		assertEquals(View.GONE, report.speechControls.getVisibility());
	}

	private String lastUrl() {
		// Page turns are sent as javascript: URLs, so the last URL recorded by the WebView's
		// Robolectric shadow shows which command ran.
		return shadowOf((WebView) report.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	/** The text view showing the text, anywhere on the report screen. */
	private static TextView find(View view, String text) {
		// A prefix match, not equality, so a reply whose option list goes on past the given start
		// still matches; the search is depth first and the first match in child order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
			return (TextView) view;
		}
		// The condition rechecks instanceof on each pass, so leaf views skip the loop and fall
		// through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		// Callers treat null as not shown yet.
		return null;
	}

	@Test
	public void aRequestOpensTheNamedReportWithItsParametersOrTurnsThePage() throws Exception {
		openReportBehindTheLicence();
		// "show Profit" names the report and month=... becomes a parameter; the profit page must
		// open with one parameter whose name, alias, value and display value follow from the typed
		// pair.
		AIUtility.getInstance().handleSingleModeInputText("show Profit month=2026-11");
		await(() -> "profit".equals(report.getCurrentPageId()));
		// The page's JavaScript bridge is fetched by its registered name "util"; the JSON is
		// compared as an exact string, so key order matters here.
		WebViewActivity.JsUtil util = (WebViewActivity.JsUtil) shadowOf((WebView) report.findViewById(R.id.wv)).getJavascriptInterface("util");
		assertEquals("[{\"name\":\"month\",\"alias\":\"month\",\"value\":\"2026-11\",\"displayValue\":\"2026-11\"}]", util.getParamsInfo());
		// the AI server was told which page is open
		assertTrue(server.aiRecords.toString().contains("\"id\":\"profit\""));

		// Follow-up commands act on the open report: a page turn shows up as the jsDoNextPage URL,
		// and "close" finishes the activity.
		AIUtility.getInstance().handleSingleModeInputText("next page please");
		await(() -> "javascript:jsDoNextPage()".equals(lastUrl()));
		AIUtility.getInstance().handleSingleModeInputText("close");
		await(() -> report.isFinishing());
	}

	@Test
	public void anUnclearRequestListsTheReportsLeftAlignedAndTheMessageArrivesWhole() throws Exception {
		openReportBehindTheLicence();
		// The &, # and + check that the text reaches the server unchanged: the first recorded
		// request's first field must equal it exactly.
		AIUtility.getInstance().handleSingleModeInputText("sales & profit #1 + more");
		await(() -> "profit".equals(report.getCurrentPageId()));
		assertTrue(server.aiRequests.values().iterator().next()[0].equals("sales & profit #1 + more"));

		// A request matching no report gets a clarifying reply listing the reports, and that
		// message view must be left aligned in its layout params.
		AIUtility.getInstance().handleSingleModeInputText("weather");
		View content = report.findViewById(android.R.id.content);
		await(() -> find(content, "Which report do you mean？\n1，") != null);
		TextView options = find(content, "Which report do you mean？\n1，");
		assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) options.getLayoutParams()).gravity);
	}

	@Test
	public void thePanelSendsTypedRequestsWhileTheAssistantIsAvailable() throws Exception {
		loginDemo();
		// Forcing available on gets past the licence refusal, so the main screen shows the speech
		// panel.
		AIUtility.getInstance().available = true;
		MainViewPortraitWebActivity main = start(MainViewPortraitWebActivity.class, null);
		// The start's update check and catalog caching share the connector's single connection
		// with the assistant's calls, so the user types once they are done.
		await(() -> Config.getInstance().getTabs(null).length() > 0);
		assertEquals(View.VISIBLE, main.speechControls.getVisibility());
		EditText input = (EditText) main.speechControls.findViewById(R.id.speechInput);
		// Send with an empty input must send nothing to the AI server.
		main.speechControls.findViewById(R.id.speechSend).performClick();
		assertTrue(server.aiRequests.isEmpty());
		// An alias plus a key=value pair opens that report as a new activity with the value inside
		// its paramsInfo extra.
		input.setText("Daily Sales region=north");
		main.speechControls.findViewById(R.id.speechSend).performClick();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent opened = nextStarted();
		assertEquals("salesDaily", opened.getStringExtra("id"));
		assertTrue(opened.getStringExtra("paramsInfo").contains("\"value\":\"north\""));
	}
}
