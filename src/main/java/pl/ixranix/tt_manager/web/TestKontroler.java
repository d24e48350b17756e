/*
 * Spring MVC controller that answers any request to /test by logging a fixed debug message and
 * replying with status 200 and an empty body.
 */
package pl.ixranix.tt_manager.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class TestKontroler {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @RequestMapping("/test")
    public void test(final HttpServletRequest request, final HttpServletResponse response) {
        logger.debug("Pchnąć w tę łódź jeża lub ośm skrzyń fig.");
        response.setStatus(HttpServletResponse.SC_OK);
    }
}
