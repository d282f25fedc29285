/*
 * Handles event notification send requests by running the request through
 * Utils.fixupCSVRecipientsHack and giving the returned request to the parent controller.
 */
package edu.nornedor.cynergy.web;

import edu.nornedor.cynergy.utils.Utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kuali.rice.ken.web.spring.SendEventNotificationMessageController;
import org.springframework.web.servlet.ModelAndView;

public class CynergySendEventNotificationController extends SendEventNotificationMessageController {
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The parent reads parameters only from the returned request, never from the original.
        return super.handleRequestInternal(Utils.fixupCSVRecipientsHack(req), resp);
    }
}
