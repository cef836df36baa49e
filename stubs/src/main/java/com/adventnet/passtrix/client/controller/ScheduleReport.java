// Stand-in for com.adventnet.passtrix.client.controller.ScheduleReport, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

public class ScheduleReport {
}
