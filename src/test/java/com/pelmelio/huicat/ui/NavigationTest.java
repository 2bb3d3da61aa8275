/*
 * Navigation tests run HCFragmentActivity screens through ActivityController. They read started
 * intents and results from Robolectric shadows and pass each result back by hand with
 * receiveResult, stopping and restarting the receiving screen where the lifecycle order matters.
 * latestDialog runs the main looper and checks the type and showing state of the newest dialog.
 * The WeChat test swaps WXShareUtil's private api for a forwarding proxy that records what sendReq
 * sends and returns.
 */
package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCLoginActivity;
import com.pelmelio.huicat.ui.activity.HCTabFragmentActivity;
import com.pelmelio.huicat.ui.dialog.AlertDialog;
import com.pelmelio.huicat.ui.dialog.ConfirmDialog;
import com.pelmelio.huicat.ui.dialog.MenusDialog;
import com.pelmelio.huicat.wxapi.WXShareUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation and dialogs.
 */
public class NavigationTest extends AppTestBase {

	private static Dialog latestDialog(Class<? extends Dialog> cls) {
		// Idling the main looper first lets dialogs posted to it be shown before the newest one is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message is the dialog's text form, so a failure shows what was there. String.valueOf
		// also covers a null dialog.
		assertTrue(String.valueOf(dialog), cls.isInstance(dialog) && dialog.isShowing());
		return dialog;
	}

	/**
	 * A next identity opens HCFragmentActivity for result (code 2) with identity and dataUrl; the
	 * posted edit answers "back" with a nextDataUrl, and the previous screen reloads from it.
	 */
	@Test
	public void nextScreenForResultAndBackWithForceUrl() throws Exception {
		// The controller is kept so the screen can later be paused, stopped, restarted and resumed
		// around the result.
		ActivityController<HCFragmentActivity> detailController = open(screen("detail_projectDetail", null));
		HCFragmentActivity detail = detailController.get();
		waitForRequest("GET /project_detail.json");
		root(detail).findViewWithTag("editProject").performClick();
		// The intent is only recorded by the shadow, so the edit screen is built from it by hand.
		IntentForResult toEdit = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(2, toEdit.requestCode);
		assertEquals(HCFragmentActivity.class.getName(), toEdit.intent.getComponent().getClassName());
		assertEquals("edit_newProject", toEdit.intent.getStringExtra("identity"));
		assertEquals("http://localhost:8080/project_edit.json", toEdit.intent.getStringExtra("dataUrl"));

		// Stopping the detail screen matches it being covered by the edit screen.
		detailController.pause().stop();
		HCFragmentActivity edit = open(toEdit.intent).get();
		waitForRequest("GET /project_edit.json");
		root(edit).findViewWithTag("submitButton").performClick();
		waitForRequest("POST /project_update.json");
		assertTrue(edit.isFinishing());
		// The result intent carries the nextDataUrl of the posted answer under forceUrl.
		assertEquals("http://localhost:8080/project_detail_updated.json", shadowOf(edit).getResultIntent().getStringExtra("forceUrl"));

		// the result reaches the stopped screen before it starts again, whose onStart then fetches
		requests.clear();
		// requests was cleared first, so the wait below sees only the reload.
		shadowOf(detail).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// restart runs onStart, which fetches the forceUrl handed in by the result.
		detailController.restart().resume();
		waitForRequest("GET /project_detail_updated.json");
		assertTrue(texts(root(detail)).contains("状态：进行中（刚刚更新）"));
	}

	/**
	 * backIdentity sends the result back screen by screen: a screen without that identity passes
	 * it on and closes, the one holding it stays and reloads from the result's URL.
	 */
	@Test
	public void backIdentityPassesBackToTheScreenHoldingIt() throws Exception {
		// The resume answer gives backToResults a nextDataUrl with page=2, so the reload can be
		// told apart from the first load.
		answers.put("/resume_basic.json", "{\"backToResults\":{\"nextDataUrl\":\"" + BASE + "/search_result.json?page=2\"}}");
		ActivityController<HCFragmentActivity> resultsController = open(screen("table_searchResult", null));
		HCFragmentActivity results = resultsController.get();
		waitForRequest("GET /search_result.json");
		clickRow(findText(root(results), "张三"));
		IntentForResult toResume = shadowOf(results).getNextStartedActivityForResult();
		assertEquals("page_resume", toResume.intent.getStringExtra("identity"));
		HCFragmentActivity resume = open(toResume.intent).get();
		waitForRequest("GET /resume_basic.json");
		View back = root(resume).findViewWithTag("backToResults");
		assertTrue(back.isShown());
		back.performClick();
		assertTrue(resume.isFinishing());
		// The result names the screen that should handle it, table_searchResult.
		assertEquals("table_searchResult", shadowOf(resume).getResultIntent().getStringExtra("identity"));
		// Settling before the clear keeps late requests from the resume screen out of the count.
		settle();
		requests.clear();
		resultsController.pause().stop();
		shadowOf(results).receiveResult(toResume.intent, Activity.RESULT_OK, shadowOf(resume).getResultIntent());
		resultsController.restart().resume();
		// The results screen holds that identity, so it stays open and reloads instead of closing.
		assertFalse(results.isFinishing());
		waitForRequest("GET /search_result.json?page=2");

		requests.clear();
		// In the second half the receiving screen, search_home, does not hold the identity.
		HCFragmentActivity search = open("search_home", null);
		waitForRequest("GET /search_home_data.json");
		clickRow(findText(root(search), "推荐：张三"));
		IntentForResult toDetail = shadowOf(search).getNextStartedActivityForResult();
		HCFragmentActivity detail = open(toDetail.intent).get();
		waitForRequest("GET /resume_basic.json");
		root(detail).findViewWithTag("backToResults").performClick();
		shadowOf(search).receiveResult(toDetail.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		// search_home finishes and passes the same identity on in its own result.
		assertTrue(search.isFinishing());
		assertEquals("table_searchResult", shadowOf(search).getResultIntent().getStringExtra("identity"));
	}

	/**
	 * confirm_invite: a ConfirmDialog from confirm_invite.json with the data of its URL; its button
	 * posts and the answer's alert shows as an AlertDialog.
	 */
	@Test
	public void confirmDialogPostsAndShowsTheAnsweredAlert() throws Exception {
		HCFragmentActivity resume = open("detail_resumePage", null);
		waitForRequest("GET /resume_basic.json");
		root(resume).findViewWithTag("inviteInterview").performClick();
		waitForRequest("GET /confirm_invite_data.json");
		Dialog confirm = latestDialog(ConfirmDialog.class);
		// Texts come in view-tree order: buttons first, then title and message.
		assertEquals(asList("发送邀请", "取消", "向张三发送面试邀请？", "明天 10:00 · 3 楼会议室"), texts(confirm.getWindow().getDecorView()));

		// The confirm button closes the dialog before its post goes out.
		confirm.getWindow().getDecorView().findViewWithTag("confirmInvite").performClick();
		assertFalse(confirm.isShowing());
		waitForRequest("POST /invite.json");
		Dialog alert = latestDialog(AlertDialog.class);
		assertEquals(asList("已发送", "面试邀请已发送给张三", "好的"), texts(alert.getWindow().getDecorView()));

		// without its layout file the dialog still opens on the answer, with no views
		new File(app.getFilesDir(), "confirm_invite.json").delete();
		root(resume).findViewWithTag("inviteInterview").performClick();
		waitUntil(() -> requestsWith("GET /confirm_invite_data.json").size() == 2);
		// A new showing ConfirmDialog, not the closed first one, proves the dialog reopened.
		assertNotSame(confirm, latestDialog(ConfirmDialog.class));
	}

	/** An alert's cancel button only closes it; its other button runs its action, here a call. */
	@Test
	public void alertOtherButtonRunsItsActionAPhoneCall() throws Exception {
		HCFragmentActivity screen = open("detail_constructionPage", null);
		waitForRequest("GET /messages.json");
		root(screen).findViewWithTag("callService").performClick();
		Dialog alert = latestDialog(AlertDialog.class);
		assertEquals(asList("联系客服", "拨打客服电话 400-800-1234？", "取消", "拨打"), texts(alert.getWindow().getDecorView()));
		// Cancel closes the alert and starts nothing.
		alert.findViewById(R.id.alert_btn_cancel).performClick();
		assertFalse(alert.isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());

		root(screen).findViewWithTag("callService").performClick();
		// The confirm button runs the action, and the dialed number has only the digits of the
		// text shown.
		latestDialog(AlertDialog.class).findViewById(R.id.alert_btn_confirm).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
	}

	/** A long-pressed own message opens the menus; "删除" asks through an alert, which posts. */
	@Test
	public void menusLeadToAnAlertThatPosts() throws Exception {
		HCFragmentActivity chat = open("chat_candidate", null);
		waitForRequest("GET /chat_messages.json");
		longPressRow(findText(root(chat), "好的，明天上午 10 点见。"));
		Dialog menus = latestDialog(MenusDialog.class);
		// The menus title is the message's sender, followed by its items.
		assertEquals(asList("张三", "复制", "删除"), texts(menus.getWindow().getDecorView()));

		// Menu items are rows, so the choice is made with clickRow on its text.
		clickRow(findText(menus.getWindow().getDecorView(), "删除"));
		assertFalse(menus.isShowing());
		Dialog alert = latestDialog(AlertDialog.class);
		assertEquals(asList("删除消息", "确定删除这条消息吗？", "取消", "删除"), texts(alert.getWindow().getDecorView()));
		alert.findViewById(R.id.alert_btn_confirm).performClick();
		waitForRequest("POST /chat_delete.json");
	}

	/**
	 * The share button of confirm_share reaches WXShareUtil.share2session and the WeChat SDK with a
	 * web page message to a chat session; with no WeChat app the SDK answers false.
	 */
	@Test
	public void shareReachesTheWeChatSdk() throws Exception {
		HCFragmentActivity screen = open("detail_constructionPage", null);
		waitForRequest("GET /messages.json");
		WXShareUtil util = WXShareUtil.getInstance(screen);
		Field apiField = WXShareUtil.class.getDeclaredField("api");
		apiField.setAccessible(true);
		final IWXAPI api = (IWXAPI) apiField.get(util);
		final List<Object> sent = new ArrayList<Object>();
		// Every call is forwarded to the original api. Only sendReq is recorded, as its request
		// followed by its return value.
		apiField.set(util, Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
				(proxy, method, args) -> {
					Object answer = method.invoke(api, args);
					if (method.getName().equals("sendReq"))
						sent.addAll(asList(args[0], answer));
					return answer;
				}));

		root(screen).findViewWithTag("shareApp").performClick();
		waitForRequest("GET /confirm_share_data.json");
		Dialog confirm = latestDialog(ConfirmDialog.class);
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("推荐 HuiCat 给同事"));
		confirm.getWindow().getDecorView().findViewWithTag("shareWechat").performClick();
		assertFalse(confirm.isShowing());

		// sent holds the request at index 0 and the SDK's answer at index 1.
		SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("HuiCat 招聘助手", req.message.title);
		assertEquals("招聘、面试、沟通，一个应用就够了。", req.message.description);
		assertEquals("http://localhost:8080/share.json", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals(Boolean.FALSE, sent.get(1));
	}

	/**
	 * logout (an alert's other button) calls its URL and opens login in a new task; dismiss (the
	 * login answer) opens the tabs and closes the login screens back to the first.
	 */
	@Test
	public void logoutOpensLoginAndDismissOpensTheTabs() throws Exception {
		HCFragmentActivity me = open("tables_meHome", null);
		waitForRequest("GET /me.json");
		root(me).findViewWithTag("logoutButton").performClick();
		latestDialog(AlertDialog.class).findViewById(R.id.alert_btn_confirm).performClick();
		waitForRequest("GET /logout.json");
		Intent login = shadowOf(me).getNextStartedActivity();
		assertEquals(HCLoginActivity.class.getName(), login.getComponent().getClassName());
		// Equality, not a bit test, so the login intent carries exactly these two flags and no
		// others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());

		// setup takes the login activity through create, start and resume with the logout's
		// intent.
		HCLoginActivity registration = Robolectric.buildActivity(HCLoginActivity.class, login).setup().get();
		root(registration).findViewWithTag("toLogin").performClick();
		IntentForResult toLogin = shadowOf(registration).getNextStartedActivityForResult();
		HCFragmentActivity loginScreen = open(toLogin.intent).get();
		root(loginScreen).findViewWithTag("loginButton").performClick();
		waitForRequest("GET /login.json");
		// Logging in starts the tab activity and finishes the login screen.
		assertEquals(HCTabFragmentActivity.class.getName(), shadowOf(loginScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(loginScreen.isFinishing());
		// Given the login screen's result, the registration screen finishes as well, back to the
		// first login screen.
		shadowOf(registration).receiveResult(toLogin.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
		assertTrue(registration.isFinishing());
	}
}
