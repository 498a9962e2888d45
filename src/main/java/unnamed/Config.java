/*
 * Holds application-wide string settings (page title parts, the prefix that marks bundled app
 * pages, and HTTP method names) as static fields that other classes read directly. Only the title
 * prefix is private and is read through getTitlePrefix.
 */
package unnamed;

/**
 * アプリ内のあらゆる設定値をもった呼び出し時に参照されるクラス
 */
public final class Config {
	/** ページのタイトルの接頭辞 */
	private static String titlePrefix = "Star browser ";
	/** エディターのタイトル */
	public static String editorTitle = "Editor";
	/** アプリのバージョン */
	public static String appVersion = "Gorilla3.4";
	/** スクラップのタイトル */
	public static String collectionManagementTitle = "Collection Management ";
	public static String collectionTitle = "Collection ";
	/** apps の接頭辞 */
	public static String appsPrefix = "#apps:";
	/** 履歴のタイトル */
	public static String historyTitle = "History ";
	/** アプリコンテンツのタイトル */
	public static String airContentTitle = "For the content of the air ";
	/** ダウンローダーのタイトル */
	public static String downloadTitle = "Download ";
	/** HTTP メソッド */
	public static String methodGet = "GET";
	/**
	 * PageNavigator.loadRemote uses this instead of methodGet whenever form data is passed.
	 */
	public static String methodPost = "POST";

	/** コンストラクタ */
	private Config() {
	}

	public static String getTitlePrefix() {
		return titlePrefix;
	}
}
