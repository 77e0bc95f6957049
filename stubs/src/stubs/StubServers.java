package stubs;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts every stand-in server of stubs/ on its fixed loopback port, as the request files of
 * stubs/ expect them; run from the project's root.
 */
public class StubServers {

    /** The store keys that the request files of stubs/ carry, DES-encrypted there. */
    public static final String MEITUAN_KEY = "meituan-test-key";
    public static final String WEIXIN_KEY = "weixin-test-key";

    public static void main(String[] args) throws Exception {
        String publicKey = new String(Files.readAllBytes(Paths.get("stubs/merchant-public.key"))).trim();
        new AlipayGateway(publicKey).start(18081);
        new MeituanPayServer(MEITUAN_KEY).startHttps(18082, "stubs/localhost.p12");
        new AomiServer(publicKey).start(18083);
        new WeixinPayServer(WEIXIN_KEY).start(18084);
        System.out.println("stand-ins listening on localhost: Alipay http 18081, Meituan https 18082, Aomi http 18083, WeChat Pay http 18084");
    }
}
