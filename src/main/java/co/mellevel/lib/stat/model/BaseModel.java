package co.mellevel.lib.stat.model;

import java.io.Serializable;

/**
 * Base of the models that Gson reads from server replies.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
