/*
 * Process-wide singleton holding the debug flag and the game parameters; volatile fields let a
 * value set on one thread be seen on others, and setDebug returns the instance for chaining.
 */
package cn.gundam.sdk.shell.param;

import cn.gundam.sdk.shell.open.ParamInfo;

/**
 * The settings of the game's last initSdk.
 */
public enum GameParams {
    INSTANCE;

    private volatile boolean debug;
    private volatile ParamInfo gameParams;

    public GameParams setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void setGameParams(ParamInfo gameParams) {
        this.gameParams = gameParams;
    }
}
