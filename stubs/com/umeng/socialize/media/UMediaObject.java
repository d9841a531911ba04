// Stands in for the share/sign-in SDK's shareable media (com.umeng.socialize.media.UMediaObject).
package com.umeng.socialize.media;

public interface UMediaObject {
}
