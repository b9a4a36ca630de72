package com.mivorio.dev665280.app722722;

/** How the pages play their tracks: as streams, played while they are fetched. */
public enum PlayerType {
    STREAM
}
