package com.telvoto.telvoto.merchant;

/** Filtered by templating-maven-plugin into target/generated-sources/java-templates; values from pom.xml properties. */
public final class BuildConfig {
    public static final boolean DEBUG = ${buildconfig.debug};
    public static final String APPLICATION_ID = "${app.package}";
    public static final String BUILD_TYPE = "${buildconfig.buildType}";
    public static final String FLAVOR = "${buildconfig.flavor}";
    public static final int VERSION_CODE = ${app.versionCode};
    public static final String VERSION_NAME = "${app.versionName}";
    public static final String BUILD_TIME = "${buildconfig.buildTime}";
    public static final String GIT = "${buildconfig.git}";
    public static final String GATEWAY_ADDRESS = "${buildconfig.gatewayAddress}";
    public static final String H5_ADDRESS = "${buildconfig.h5Address}";
    public static final String EAI_SERVICE_ADDRESS = "${buildconfig.eaiServiceAddress}";
    public static final String EAI_KEY = "${buildconfig.eaiKey}";
    public static final String EAI_SECRET = "${buildconfig.eaiSecret}";
    public static final String GATEWAY_CLIENT_ID = "${buildconfig.gatewayClientId}";
    public static final String GATEWAY_CLIENT_SECRET = "${buildconfig.gatewayClientSecret}";
    public static final String MEIQIA_KEY = "${buildconfig.meiqiaKey}";
    public static final String WECHAT_APP_ID = "${buildconfig.wechatAppId}";
    public static final long ORDER_STATUS_INTERVAL = ${buildconfig.orderStatusInterval};
    public static final long STATISTICAL_INTERVAL = ${buildconfig.statisticalInterval};
}
