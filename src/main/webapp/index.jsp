<% response.sendRedirect(request.getContextPath() + "/spring/start"); %>
