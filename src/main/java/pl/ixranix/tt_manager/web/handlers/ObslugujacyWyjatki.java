/*
 * Catches any exception escaping a Spring MVC controller, logs it with its stack trace and renders
 * the "exception" view with status 500, passing the exception as model attribute "exception".
 */
package pl.ixranix.tt_manager.web.handlers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
public class ObslugujacyWyjatki {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView handleException (Exception exception) {
        logger.error("", exception);
        return new ModelAndView("exception", "exception", exception);
    }
}
