package wechat;

public class AppConfig {
    /** WeChat app id: a placeholder, to be replaced by the id WeChat gives the app. */
    public static String wxAppId = "wx0000000000000000";
}
