/*
 * Every minute after the previous run ends, checks whether the current hour falls in the
 * configured window and, if so, walks each application path that has no recorded exception. For
 * each one it starts a transfer when auto-download is on, and installs it when auto-install is on
 * and it has zero sessions.
 */
package pl.ixranix.tt_manager.beans;

import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import pl.ixranix.tt_manager.model.menadzer.Aplikacja;
import pl.ixranix.tt_manager.web.Ustawienia;

@Component
public class InstalatorBean
{
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private Ustawienia ustawienia;

	@Autowired
	private MenadzerBean menadzerBean;

	@Scheduled(fixedDelay = 60000)
	private void autoinstaluj()
	{
		Map<String, Aplikacja> aplikacje = menadzerBean.getAplikacje();
		Map<String, Throwable> wyjatki = menadzerBean.getWyjatki();
		if (isAutogodzina())
		{
			// Paths with an entry in the exceptions map are skipped until that entry is gone.
			for (String sciezka : Sets.difference(aplikacje.keySet(), wyjatki.keySet()))
			{
				Aplikacja aplikacja = aplikacje.get(sciezka);
				if (ustawienia.isAutopobieranie())
				{
					menadzerBean.rozpocznijTransfer(sciezka);
				}
				if (ustawienia.isAutoinstalacja() && aplikacja.getSesje() == 0)
				{
					menadzerBean.zainstaluj(sciezka);
				}
			}
		}
	}

	private boolean isAutogodzina()
	{
		// Local hour, 0–23, in the default time zone.
		int godzina = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int godzinaOd = ustawienia.getGodzinaOd();
		int godzinaDo = ustawienia.getGodzinaDo();
		if (godzinaOd < godzinaDo)
		{
			// Half-open window: with 8 and 16, hours 8 through 15 qualify.
			if (godzinaOd <= godzina && godzina < godzinaDo)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// the time window wraps past midnight
			if (godzina >= godzinaDo && godzina < godzinaOd)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

}
