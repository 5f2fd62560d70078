package cloud.torviria.alroqiacharia;

/**
 * How an episode that is not downloaded plays: streamed, or downloaded first and then played.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
