package com.mivetor.lead21;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.mivetor.lead21.resources.*;
import twitter4j.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchOwnedTest {
	static Object v;
	@Test
	public void owned() throws Exception {
		AsyncLead lead = LeadApplication.getInstance().getAsyncLead();
		String a = "u" + System.nanoTime();
		v = null;
		lead.register(a, "pw", new TwitterAdapter() { public void registerAccount(UserSession s) { v = s; } });
		Host.await(() -> v != null);
		UserSession s = (UserSession) v; v = null;
		lead.orderCreate(s.sessionId, "B0002", new TwitterAdapter() { public void orderCreate(Order o) { v = o; } });
		Host.await(() -> v != null);
		Order o = (Order) v; v = null;
		lead.orderPay(s.sessionId, o.orderId, String.valueOf(o.money), 1, new TwitterAdapter() { public void orderPay(String r) { v = r; } });
		Host.await(() -> v != null); v = null;
		LeadServer.setChannelPaid(1, true);
		lead.orderGetState(s.sessionId, o.orderId, new TwitterAdapter() { public void orderGetState(OrderState st) { v = st; } });
		Host.await(() -> v != null); v = null;
		LeadServer.setChannelPaid(1, false);
		login(a, "pw");
		UserBookBrowseActivity grid = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		Host.idle(3000); Host.await(() -> false == true || Host.texts(grid).contains("Sam"));
		System.out.println("A grid:\n" + Host.texts(grid));
		System.out.println("A state B0002 " + LeadApplication.getInstance().getBookRecord("B0002").state);
		SettingActivity set = Host.start(new Intent(Host.context(), SettingActivity.class));
		set.findViewById(R.id.setting_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_right).performClick();
		Host.await(set::isFinishing);
		System.out.println("guest state B0002 " + LeadApplication.getInstance().getBookRecord("B0002").state);
		UserBookBrowseActivity g2 = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		Host.idle(3000);
		System.out.println("guest grid:\n" + Host.texts(g2));
		String b = "u" + System.nanoTime();
		lead.register(b, "pw", new TwitterAdapter() { public void registerAccount(UserSession s) { v = s; } });
		Host.await(() -> v != null); v = null;
		login(b, "pw");
		System.out.println("B state B0002 " + LeadApplication.getInstance().getBookRecord("B0002").state);
		UserBookBrowseActivity g3 = Host.start(new Intent(Host.context(), UserBookBrowseActivity.class));
		Host.idle(3000); Host.await(() -> false);
		System.out.println("B grid:\n" + Host.texts(g3));
	}
	static void login(String a, String p) throws Exception {
		LoginActivity l = Host.start(new Intent(Host.context(), LoginActivity.class));
		((EditText) l.findViewById(R.id.login_account)).setText(a);
		((EditText) l.findViewById(R.id.login_password)).setText(p);
		l.findViewById(R.id.login_button).performClick();
		assertTrue(Host.await(l::isFinishing));
	}
}
