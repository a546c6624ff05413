/*
 * Drives MainActivity under Robolectric against a local stub HTTP server that each test starts,
 * pointing Constants.SERVER at it. Helpers type into fields, click views and answer dialogs, each
 * followed by await. await runs the main looper until a condition holds, because API answers come
 * from background threads and are posted back to that looper. The tests cover login, the account
 * screen, editing, orders, privacy, logout, account deletion and the web screen. Some stop the
 * stub midway to force the error paths.
 */
package com.gardalio.webtic2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.gardalio.helper.*;
import com.gardalio.stub.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Runs each job from MainActivity against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Two accounts from stubs/accounts.txt. The assertions expect the first to have every data
     * field filled and two orders, and the second to have blank fields and no orders.
     */
    private static final String MARIO = "mario.rossi@example.com";
    private static final String ANNA = "anna.bianchi@example.com";
    private StubServer stub;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // stub.port() gives the port the stub listens on, which builds the server URL used by
        // every request in the test.
        stub = new StubServer(0, "stubs/accounts.txt");
        Constants.SERVER = "http://127.0.0.1:" + stub.port() + "/";
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    // Runs the UI thread until the condition holds; the API answers from its own thread.
    private void await(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds of about 10 ms, so about five seconds before the timed out failure; the
        // looper is idled before each check so posted callbacks run first.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", i < 500);
            Thread.sleep(10);
        }
    }

    private void start() {
        // Each call builds a new MainActivity, but the application and its state manager stay the
        // same, so login state carries from one call to the next.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void login(String email, String password) throws Exception {
        type(R.id.email, email);
        type(R.id.password, password);
        click(R.id.login);
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private void loggedIn(String email) throws Exception {
        // Clearing the flag makes start open on the login screen even when an earlier step left
        // the session logged in.
        stateManager().setIsLogged(false);
        start();
        // The first account's password is segreta; any other account uses password1.
        login(email, email.equals(MARIO) ? "segreta" : "password1");
        // Waiting for a non-empty email field means the account screen has loaded its data, not
        // just replaced the login screen.
        await(() -> screen() instanceof WebticFragment && !text(R.id.email).isEmpty());
    }

    private Fragment screen() {
        // The screen on top of the current tab's stack, the one shown in its frame.
        return stateManager().getCurFragment().getChildFragmentManager().findFragmentById(R.id.tab_container);
    }

    private MyStateManager stateManager() {
        return ((DataManager) RuntimeEnvironment.getApplication()).getStateManager();
    }

    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        // A condition that is already true idles the main looper once, so work posted by the click
        // runs.
        await(() -> true);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // Waits for a dialog with this message and presses one of its buttons.
    private void answer(int message, int button) throws Exception {
        // Checking isShowing and the message makes the wait match this dialog, not an earlier one
        // still recorded as the latest.
        await(() -> dialog() != null && dialog().isShowing() && shadowOf(dialog()).getMessage().toString().equals(main.getString(message)));
        dialog().getButton(button).performClick();
        await(() -> true);
    }

    private android.app.AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsLoginOrAccount() throws Exception {
        start();
        // With the flag off the tab opens on login; after credentials and the flag are set, a new
        // activity opens straight on the account screen.
        assertTrue(screen() instanceof LoginFragment);
        stateManager().setUsername(MARIO);
        stateManager().setPassword("segreta");
        stateManager().setIsLogged(true);
        start();
        assertTrue(screen() instanceof WebticFragment);
    }

    @Test
    public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
        start();
        // An empty password fails the local check with no request; the wrong password reaches the
        // stub and is refused.
        login(MARIO, "");
        answer(R.string.CampiVuoti, BUTTON_NEGATIVE);
        login(MARIO, "sbagliata");
        answer(R.string.LoginError, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void accountShowsDataAndHidesBlankRows() throws Exception {
        loggedIn(MARIO);
        Spanned welcome = (Spanned) ((TextView) main.findViewById(R.id.welcome)).getText();
        assertEquals("Benvenuto Mario Rossi", welcome.toString());
        // The name after the greeting carries a StyleSpan that starts right after Benvenuto and
        // its space.
        assertEquals("Benvenuto ".length(), welcome.getSpanStart(welcome.getSpans(0, 99, StyleSpan.class)[0]));
        String[] shown = {MARIO, "Maschio", "17/03/1985", "Brescia", "25121", "Brescia", "Italia"};
        int[] ids = {R.id.email, R.id.sesso, R.id.datanascita, R.id.citta, R.id.cap, R.id.provincia, R.id.nazione};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], text(ids[i]));
        loggedIn(ANNA);
        // For the second account, blank fields hide their rows and separator lines.
        for (int id : new int[]{R.id.sesso_view, R.id.sesso_line, R.id.datanascita_view, R.id.datanascita_line, R.id.citta_view,
                R.id.cap_line, R.id.provincia_view, R.id.nazione_line})
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
    }

    @Test
    public void loadErrorOkGoesToLoginAndRetryReloads() throws Exception {
        loggedIn(MARIO);
        String server = Constants.SERVER;
        // An unreachable port is in place while the new activity starts, so its data load fails;
        // the working URL is restored before the error is answered.
        Constants.SERVER = "http://127.0.0.1:1/";
        start();
        Constants.SERVER = server;
        // The neutral button retries, and the reload then shows the city.
        answer(R.string.ServerError, BUTTON_NEUTRAL);
        await(() -> text(R.id.citta).equals("Brescia"));
        stub.stop();
        start();
        // With the stub stopped, the negative button on the load error logs out to the login
        // screen.
        answer(R.string.ServerError, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(stateManager().isLogged());
    }

    @Test
    public void editSavesAndShowsNewData() throws Exception {
        loggedIn(MARIO);
        // The edit form opens filled from the fetched data, with the date reformatted and the
        // province spinner on its matching entry.
        click(R.id.modifica);
        assertEquals("17/03/1985", text(R.id.datanascita));
        Spinner provincia = (Spinner) main.findViewById(R.id.provincia);
        assertEquals("Brescia", provincia.getSelectedItem());
        // A name of one space is blank after trimming, so the save is refused.
        type(R.id.nome, " ");
        click(R.id.salva);
        answer(R.string.NomeCognomeObbligatori, BUTTON_NEGATIVE);
        type(R.id.nome, "Mario");
        type(R.id.citta, "Milano");
        // Selected by code through the values array, the same array the form saves from.
        provincia.setSelection(Arrays.asList(main.getResources().getStringArray(R.array.provinceValues)).indexOf("MI"));
        click(R.id.salva);
        // Success pops back to the account screen, which then shows the new city and province.
        await(() -> screen() instanceof WebticFragment && text(R.id.provincia).equals("Milano") && text(R.id.citta).equals("Milano"));
        click(R.id.modifica);
        // With the stub stopped the save fails, and the form stays on screen.
        stub.stop();
        click(R.id.salva);
        answer(R.string.SalvaError, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof RegistratiFragment);
    }

    @Test
    public void ordersListedOrNoneOrError() throws Exception {
        loggedIn(MARIO);
        click(R.id.consulta);
        // The first account has two orders; the first row shows the description, then the date
        // joined to the amount.
        await(() -> ((ListView) main.findViewById(R.id.lista)).getCount() == 2);
        View row = ((ListView) main.findViewById(R.id.lista)).getAdapter().getView(0, null, null);
        assertEquals("Biglietto concerto", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("12/03/2026 - 45,00 €", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        // Back reaches the tab's child stack because the tab is the primary navigation fragment.
        main.onBackPressed();
        await(() -> screen() instanceof WebticFragment);
        loggedIn(ANNA);
        click(R.id.consulta);
        // The second account has no orders, so the none line shows.
        await(() -> main.findViewById(R.id.nessuno).getVisibility() == View.VISIBLE);
        // With the stub stopped, the next orders load fails with the server error.
        stub.stop();
        main.onBackPressed();
        click(R.id.consulta);
        answer(R.string.ServerError, BUTTON_NEGATIVE);
    }

    @Test
    public void privacyShowsNoticeAndOkCloses() throws Exception {
        loggedIn(MARIO);
        click(R.id.privacyBtn);
        answer(R.string.PrivacyText, BUTTON_NEGATIVE);
        // Ok dismisses the dialog, which also removes its fragment tagged dialog from the tab's
        // child manager.
        assertNull(stateManager().getCurFragment().getChildFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void logoutAsksAndYesShowsLogin() throws Exception {
        loggedIn(MARIO);
        click(R.id.logout);
        // Neutral cancels the logout and keeps the account screen; negative then confirms it.
        answer(R.string.LogoutMessage, BUTTON_NEUTRAL);
        assertTrue(screen() instanceof WebticFragment);
        click(R.id.logout);
        answer(R.string.LogoutMessage, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(stateManager().isLogged());
    }

    @Test
    public void deleteAccountDisablesItOrShowsError() throws Exception {
        loggedIn(MARIO);
        click(R.id.trash);
        // Confirm the deletion, then dismiss the success notice; afterwards the disabled account
        // can no longer log in.
        answer(R.string.CancAccountMsg, BUTTON_NEGATIVE);
        answer(R.string.AccuDisableOk, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof LoginFragment);
        login(MARIO, "segreta");
        answer(R.string.LoginError, BUTTON_NEGATIVE);
        loggedIn(ANNA);
        // With the stub stopped the disable request fails, and the account screen stays.
        stub.stop();
        click(R.id.trash);
        answer(R.string.CancAccountMsg, BUTTON_NEGATIVE);
        answer(R.string.AccuDisableError, BUTTON_NEGATIVE);
        assertTrue(screen() instanceof WebticFragment);
    }

    @Test
    public void homeIconOpensHomePage() throws Exception {
        loggedIn(MARIO);
        // The home icon is in the action bar's custom view, not in the activity layout.
        main.getSupportActionBar().getCustomView().findViewById(R.id.actionBarHome).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(Constants.HOME_URL, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("Home", ((TextView) web.findViewById(R.id.page_title)).getText().toString());
        assertEquals("Home", ((TextView) web.getSupportActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void webPageShowsHtmlAndBackWalksHistoryThenLeaves() throws Exception {
        // header false hides the header, and the html extra is loaded as data, which the shadow
        // stores Base64-encoded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("html", "<p style='color:#c00'>100%</p>").putExtra("header", false);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = (WebView) web.findViewById(R.id.webview);
        assertEquals("<p style='color:#c00'>100%</p>", new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT)));
        assertEquals(View.GONE, web.findViewById(R.id.header).getVisibility());
        // Back walks the web history while it can go back, and finishes the activity once it
        // cannot.
        shadowOf(webView).setCanGoBack(true);
        web.findViewById(R.id.backBtn).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        web.findViewById(R.id.backBtn).performClick();
        assertTrue(web.isFinishing());
    }
}
