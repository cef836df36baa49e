// Stand-in for com.adventnet.client.util.web.WebConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.client.util.web;

public interface WebConstants {
}
