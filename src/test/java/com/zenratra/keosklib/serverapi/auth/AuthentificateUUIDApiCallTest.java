package com.zenratra.keosklib.serverapi.auth;

import static org.junit.Assert.assertEquals;

import com.zenratra.keosklib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kiosk.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class AuthentificateUUIDApiCallTest
{
	@Test
	public void theServerRefusesAnAppTokenThatItDoesNotKnow() throws Exception
	{
		KioskServer.ensureRunning();
		final List<String> answers = new ArrayList<String>();
		AuthentificateUUIDApiCall call = new AuthentificateUUIDApiCall("a-token-of-no-app", "5b3e1a52-4d1e-4c1b-9d57-3f0c2a9e7e10", "1080x1920", "en", "Android%2015");
		call.setAuthentificateUUIDApiCallListener(new AuthentificateUUIDApiCall.AuthentificateUUIDApiCallListener()
		{
			public void onSuccess(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add("success " + response.getKey());
			}

			public void onSuccessWithExpirationWarning(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add("warning " + response.getKey());
			}

			public void onNotValidated(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add("not validated " + response.getError());
			}

			public void onAppTokenInvalid(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add(code + " " + response.getError());
			}

			public void onAppTokenExpired(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add("expired " + response.getExpire_date());
			}

			public void onError(String url, AuthentificateUUIDApiCall.UUIDResponse response, int code)
			{
				answers.add("error " + response.getError());
			}
		});
		call.executeOnThreadPool();
		TestSupport.await(() -> !answers.isEmpty());
		assertEquals("[403 The app token a-token-of-no-app is invalid]", answers.toString());
	}
}
