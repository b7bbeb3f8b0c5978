package eu.prideno.wwwsrv;

import eu.prideno.wwwsrv.annotations.Action;
import eu.prideno.wwwsrv.annotations.Data;
import eu.prideno.wwwsrv.annotations.Fragment;
import eu.prideno.wwwsrv.annotations.JsonApiCall;

/**
 * Names the four handler kinds and maps each one to the annotation class that marks it.
 */
public enum HandlerType {
    DataHandler,
    FragmentHandler,
    ActionHandler,
    JsonApiHandler;

    /**
     * The result is a raw Class, and each of the four constants has its own case, so none of them
     * reaches default.
     */
    public Class getAnnotationType() {
        switch (this) {
            case DataHandler:
                return Data.class;
            case FragmentHandler:
                return Fragment.class;
            case ActionHandler:
                return Action.class;
            case JsonApiHandler:
                return JsonApiCall.class;
            default:
                return null;
        }
    }
}
