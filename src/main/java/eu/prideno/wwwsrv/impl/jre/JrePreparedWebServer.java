/*
 * Ready-made server that maps classpath folders under a base package path to static routes with
 * set cache lifetimes. It also adds an action route, any routes the caller supplies, and finally a
 * dynamic file handler for the rest. Error pages come from a JreErrorHandler on the same base
 * path. The route order in defineRoutes matters because the dynamic handler is meant to be last.
 */
package eu.prideno.wwwsrv.impl.jre;

import eu.prideno.wwwsrv.ActionHandler;
import eu.prideno.wwwsrv.AddContext;
import eu.prideno.wwwsrv.BaseStaticFileHandler;
import eu.prideno.wwwsrv.ErrorHandlerIntf;
import eu.prideno.wwwsrv.HandlerClassRepository;

import java.io.File;
import java.util.function.Consumer;

public class JrePreparedWebServer extends JreWebServer {

    protected final String basePackagePath;
    /**
     * Stays null until defineRoutes runs, and also when basePackagePath is null.
     */
    private JreDynamicFileHandler dynamicFileHandler = null;

    public JreDynamicFileHandler getDynamicFileHandler() {
        return dynamicFileHandler;
    }

    /**
     * Relative path, resolved against the working directory.
     */
    private final File srcDebugDir = new File("src");

    public JrePreparedWebServer(String basePackagePath) {
        this.basePackagePath = basePackagePath;
    }

    public JrePreparedWebServer(Package pck) {
        // Turns a package into a resource folder: com.example gives "/com/example/www/", and the
        // unnamed package gives "//www/", which is collapsed to "/www/".
        this(("/" + pck.getName().replace(".", "/") + "/www/").replace("//", "/"));
    }

    /**
     * Must be set before defineRoutes runs; otherwise it is not applied.
     */
    private Consumer<AddContext> additionalRoutes;

    // @formatter:off
    public void setAdditionalRoutes (Consumer<AddContext> additionalRoutes) { 
        this.additionalRoutes = additionalRoutes;
    }

    @Override
    protected void defineRoutes(AddContext ac) {
        // With a null base path, only the action route and any additional routes are registered.
        if (basePackagePath != null) {
            // Graphics are cached for one day, libraries for one year, and styles, scripts and
            // themes for one hour; none are marked immutable.
            ac.add(new JreStaticFileHandler(basePackagePath, "gfx/", "~/gfx/", BaseStaticFileHandler.CACHE_ONE_DAY, false));
            ac.add(new JreStaticFileHandler(basePackagePath, "lib/", "~/lib/", BaseStaticFileHandler.CACHE_ONE_YEAR, false));
            ac.add(new JreStaticFileHandler(basePackagePath, "style/", "~/style/", BaseStaticFileHandler.CACHE_ONE_HOUR, false));
            ac.add(new JreStaticFileHandler(basePackagePath, "script/", "~/script/", BaseStaticFileHandler.CACHE_ONE_HOUR, false));
            ac.add(new JreStaticFileHandler(basePackagePath, "themes/", "~/themes/", BaseStaticFileHandler.CACHE_ONE_HOUR, false));
        }
        ac.add(new ActionHandler("~/action/"));
        if (additionalRoutes != null) {
            // Caller routes go in after the action route and before the dynamic handler.
            this.additionalRoutes.accept(ac);
        }
        // this must be the LAST one
        if (basePackagePath != null) {
            ac.add(dynamicFileHandler = new JreDynamicFileHandler(srcDebugDir, basePackagePath, "~/"));
        }
    }

    @Override
    protected ErrorHandlerIntf defineErrorHandler() {
        return new JreErrorHandler(basePackagePath);
    }
    // @formatter:on

    public String getBasePackagePath() {
        return basePackagePath;
    }

    @Override
    protected void listClasses(HandlerClassRepository classes) throws Exception {
        // No handler classes here; a subclass adds its @Action classes, run at ~/action/<name>.
    }
}
