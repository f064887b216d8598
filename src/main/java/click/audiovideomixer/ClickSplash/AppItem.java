/*
 * Holds one promoted app as read from the JSON feed: its name, the link opened on tap, an account
 * link and an icon URL. Gson also writes and reads these fields when the list is saved to
 * preferences.
 */
package click.audiovideomixer.ClickSplash;

public class AppItem {

String name;
String link;
String accountLink;
String iconUrl;

public String getName() {
	return name;
}

public void setName(String name) {
	this.name = name;
}

public String getLink() {
	return link;
}

public void setLink(String link) {
	this.link = link;
}

public String getIconUrl() {
	return iconUrl;
}

public void setIconUrl(String iconUrl) {
	this.iconUrl = iconUrl;
}

public String getAccountLink() {
	return accountLink;
}

public void setAccountLink(String accountLink) {
	this.accountLink = accountLink;
}


	
}
