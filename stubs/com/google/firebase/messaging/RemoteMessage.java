package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Messaging's message, with its notification payload (a() title, b() body,
 * c() sound, d() click action).
 */
public class RemoteMessage {
	private final Notification notification;

	public RemoteMessage(Notification notification) {
		this.notification = notification;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String title;
		private final String body;
		private final String sound;
		private final String clickAction;

		public Notification(String title, String body, String sound, String clickAction) {
			this.title = title;
			this.body = body;
			this.sound = sound;
			this.clickAction = clickAction;
		}

		public String a() {
			return title;
		}

		public String b() {
			return body;
		}

		public String c() {
			return sound;
		}

		public String d() {
			return clickAction;
		}
	}
}
